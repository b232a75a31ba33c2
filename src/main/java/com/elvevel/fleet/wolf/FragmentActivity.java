/*
 * Hosts the job screens of the app in one fragment container: job details, destination details and
 * DRs, each found again by its tag. Job refreshes go through mJobUpdater, whose started, updated
 * and error callbacks land here and are passed to whichever of the three fragments is visible.
 * While resumed, the activity listens for app-internal broadcasts from the location side and turns
 * them into dialogs, toasts, speech and fresh job requests. The latest location, bearing, fake-GPS
 * flag and satellite counts from those broadcasts are kept in fields, fed to every setLocationLog
 * call and shown in the GPS status dialog. onCreate loads mJob before starting the location
 * service and the first fragment, because both read it.
 */
package com.elvevel.fleet.wolf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.database.DB_Jobs;
import com.elvevel.fleet.wolf.database.DB_RoutePath;
import com.elvevel.fleet.wolf.fragments.Fragment_DRs;
import com.elvevel.fleet.wolf.fragments.Fragment_DestinationDetails;
import com.elvevel.fleet.wolf.fragments.Fragment_JobDetails;
import com.elvevel.fleet.wolf.helper.WolfHelper;
import com.elvevel.fleet.wolf.helper.WolfJobUpdater;
import com.elvevel.fleet.wolf.models.Destinations;
import com.elvevel.fleet.wolf.models.Jobs;
import com.elvevel.fleet.wolf.service.WolfLocationService;

import java.util.Locale;

public class FragmentActivity extends AppCompatActivity implements
        WolfJobUpdater.WolfJobUpdaterListener,
        TextToSpeech.OnInitListener,
        Fragment_JobDetails.OnFragmentInteractionListener,
        Fragment_DestinationDetails.OnFragmentInteractionListener,
        Fragment_DRs.OnFragmentInteractionListener
{

    /**
     * Built in onCreate with this activity as both context and listener. Each updateJOB call comes
     * back through onJobUpdateStarted, then onJobUpdated or onJobUpdateError.
     */
    protected WolfJobUpdater mJobUpdater;
    /**
     * Created in onCreate with this activity as its init listener, so onInit picks the language
     * later and asynchronously. Stopped and shut down in onDestroy.
     */
    protected TextToSpeech tts;
    /**
     * The GPS image in the custom action bar. The satellite receiver switches it between enabled
     * and disabled, and onGPSToggle forces it to disabled.
     */
    protected ImageButton imgGPSIcon;
    /*Dialogs*/
    private AlertDialog mDlgDepartNotif, mDlgArrived;
    /*Broadcast Receivers*/
    protected DestinationArrivedBroadcastReceiver mDestinationArrivedReceiver;
    /**
     * Every setReceivers call replaces these fields with new instances, so unregisterReceivers
     * always acts on the most recently registered set.
     */
    protected AutoDepartNotificationBroadcastReceiver mAutodepartNotificationReceiver;
    protected ApprovedDestinationBroadcastReceiver mDestinationReceiver;
    protected CanceledJobBroadcastReceiver mJobCanceledReceiver;
    protected AutoArriveBroadcastReceiver mAutoArriveReceiver;
    protected AutoDepartBroadcastReceiver mAutoDepartReceiver;
    protected GPSSatelliteStatusBroadcastReceiver mGPSStausReceiver;
    protected LocationChangedBroadcastReceiver mLocationChangedReceiver;
    protected UnprocessedDRsBroadcastReceiver mUnprocessedDRsReceiver;
    /*Dialogs Textview*/
    protected TextView mTxtGPSStatus, mTxtNetworkLatency, mTxtTotalSatellites,
            mTxtUsedSatellites, mTxtGPSAccuracy, mTxtLatLng, mTxtProvider,
            mTxtGPSAltitude, mTxtGPSBearing;
    /*Data*/
    protected Jobs mJob;
    /**
     * Last fix from the LOCATION_CHANGED broadcast. It stays null until the first such broadcast
     * arrives, and it is passed as is to every setLocationLog call.
     */
    protected Location mLocation;
    protected Intent locService;
    /**
     * Both counts are written by the SATELLITE_COUNT receiver. UsedSatellite decides the GPS icon
     * and the status text, and it is also logged.
     */
    protected int totalSatellite = 0, UsedSatellite = 0;
    /**
     * Set from the isFakeGPS extra of each location broadcast and passed to the location log.
     */
    protected Boolean isFakeGPS = false;
    protected float bearing = 0;
    /**
     * fromOnStart is set in onCreate and cleared by the first onJobUpdated or onJobUpdateError, so
     * the start-up log runs once per activity instance. isDRNotifShown keeps at most one DR
     * warning dialog open at a time.
     */
    protected Boolean fromOnStart = false, isDRNotifShown = false;

    /**
     * Tells the visible fragment that a refresh began, then asks for a fresh location broadcast.
     */
    @Override
    public void onJobUpdateStarted() {
        Log.d(WolfConstants.TAG, "[onJobUpdateStarted] ---> started");

        Fragment_JobDetails mFragJbDetails = (Fragment_JobDetails) getSupportFragmentManager()
                .findFragmentByTag("frag_job_details");

        Fragment_DestinationDetails mFragDestination = (Fragment_DestinationDetails) getSupportFragmentManager()
                .findFragmentByTag("frag_destination");

        Fragment_DRs mFragDRs = (Fragment_DRs) getSupportFragmentManager()
                .findFragmentByTag("frag_drs");

        // The else-if chain checks job details first, then destination, then DRs, so at most one
        // fragment is told. A fragment that was replaced in the container is not visible and is
        // skipped even while it sits in the back stack.
        if (mFragJbDetails != null && mFragJbDetails.isVisible()) {
            mFragJbDetails.onJobUpdateStarted();
        } else if (mFragDestination != null && mFragDestination.isVisible()) {
            mFragDestination.onJobUpdateStarted();
        } else if(mFragDRs != null && mFragDRs.isVisible()) {
            mFragDRs.onJobUpdateStarted();
        }

        requestLocationUpdate();

    }

    /**
     * Stores the refreshed job, passes it to the visible fragment and runs the one-time start-up
     * log.
     */
    @Override
    public void onJobUpdated(Jobs job) {
        Log.d(WolfConstants.TAG, "[onJobUpdated] ---> success");

        // Replacing mJob here means the next fragment opened through onViewDestinationDetails or
        // onViewDRClicked receives the refreshed job in its arguments.
        mJob = job;

        Fragment_JobDetails mFragJbDetails = (Fragment_JobDetails) getSupportFragmentManager()
                .findFragmentByTag("frag_job_details");

        Fragment_DestinationDetails mFragDestination = (Fragment_DestinationDetails) getSupportFragmentManager()
                .findFragmentByTag("frag_destination");

        Fragment_DRs mFragDRs = (Fragment_DRs) getSupportFragmentManager()
                .findFragmentByTag("frag_drs");

        if (mFragJbDetails != null && mFragJbDetails.isVisible()) {
            mFragJbDetails.onJobUpdated(job);
        } else if (mFragDestination != null && mFragDestination.isVisible()) {
            mFragDestination.onJobUpdated(job);
        } else if (mFragDRs != null && mFragDRs.isVisible()) {
            mFragDRs.onJobUpdated(job);
        }

        requestLocationUpdate();

        // True only for the first update result after onCreate.
        if (fromOnStart) {

            /*Register Executions*/
            WolfHelper.setAppCurrentStatus(getApplicationContext(), "On-Start");

            // The log runs on a background thread. The status is set to On-Start on the main
            // thread first, and to Foreground on the background thread only after the log call
            // returns. The fields are read when the task runs, not when it is created.
            new AsyncTask<Void, Void, Void>(){

                @Override
                protected Void doInBackground(Void... params) {
                    new WolfHelper().setLocationLog(getApplicationContext(), mLocation,
                            bearing, isFakeGPS, false, true, UsedSatellite,false);

                    /*Update app current status*/
                    WolfHelper.setAppCurrentStatus(getApplicationContext(), "Foreground");
                    return null;
                }

            }.execute();


            // Cleared on the main thread right after the task is queued, before it finishes, so a
            // second update arriving quickly cannot queue another start-up log.
            fromOnStart = false;
        }

    }

    /**
     * Mirrors onJobUpdated without storing a job. The start-up log still runs here, so it happens
     * even when the first refresh fails.
     */
    @Override
    public void onJobUpdateError(Exception e) {
        Log.d(WolfConstants.TAG, "[onJobUpdateError] ---> " + e.toString());


        Fragment_JobDetails mFragJbDetails = (Fragment_JobDetails) getSupportFragmentManager()
                .findFragmentByTag("frag_job_details");

        Fragment_DestinationDetails mFragDestination = (Fragment_DestinationDetails) getSupportFragmentManager()
                .findFragmentByTag("frag_destination");

        Fragment_DRs mFragDRs = (Fragment_DRs) getSupportFragmentManager()
                .findFragmentByTag("frag_drs");

        if (mFragJbDetails != null && mFragJbDetails.isVisible()) {
            mFragJbDetails.onJobUpdateError(e);
        } else if (mFragDestination != null && mFragDestination.isVisible()) {
            mFragDestination.onJobUpdateError(e);
        } else if(mFragDRs != null && mFragDRs.isVisible()) {
            mFragDRs.onJobUpdateError(e);
        }

        requestLocationUpdate();

        if(fromOnStart) {

            /*Register Executions*/
            WolfHelper.setAppCurrentStatus(getApplicationContext(), "On-Start");

            new AsyncTask<Void, Void, Void>(){

                @Override
                protected Void doInBackground(Void... params) {
                    new WolfHelper().setLocationLog(getApplicationContext(), mLocation,
                            bearing, isFakeGPS, false, true, UsedSatellite, false);

                    /*Update app current status*/
                    WolfHelper.setAppCurrentStatus(getApplicationContext(), "Foreground");
                    return null;
                }

            }.execute();

            fromOnStart = false;
        }
    }

    /**
     * Order matters here. fromOnStart is set before the updater exists, and mJob is loaded before
     * startLocationService and renderFragmentDetails, because both put it into extras or
     * arguments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromOnStart = true;
        setContentView(R.layout.fragment_main);
        // Keeps the display from sleeping while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Get the support ActionBar
        ActionBar actionBar = getSupportActionBar();
        // The custom action bar view replaces the default title, and the logo and GPS image inside
        // it get the click listeners declared at the end of the class.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.custom_actionbar);

        View mActionBarView = actionBar.getCustomView();
        ImageView imgLogo = mActionBarView.findViewById(R.id.img_wolf_logo);
        imgGPSIcon = mActionBarView.findViewById(R.id.actionbar_map);
        TextView lblLabel = mActionBarView.findViewById(R.id.actionbar_label);

        lblLabel.setText("Vibal WOLF");

        /*Action on logo click*/
        imgLogo.setOnClickListener(onClickSearchNewJob);

        /*Action on gps click*/
        imgGPSIcon.setOnClickListener(onGPSStatus_Clicked);

        Log.d("WOLF_SERVICE", "Oncreate activity....");

        // Passing this twice makes the activity both the context and the WolfJobUpdaterListener.
        mJobUpdater = new WolfJobUpdater(this, this);
        // The third argument names the speech engine package to use. onInit is called back later
        // with the result of starting it.
        tts = new TextToSpeech(this, this, "com.google.android.tts");

        // The value returned by hasCurrentSearchedJob is used as the key for the local job lookup.
        mJob = new DB_Jobs(this).getJob(WolfHelper.hasCurrentSearchedJob(this));

        /*Check and Request Permissions*/
        LocationChecker();
        // Both permission checks run back to back. onRequestPermissionsResult asks for the camera
        // again after the location answer.
        CameraPermissionChecker();

        /*START LOCATION SERVICE*/
        startLocationService();

        /*Render Job Fragment Details*/
        renderFragmentDetails();

        /*Audio*/
        setAudioOn();

        // Every push or pop of the back stack refreshes the job. commit() only schedules a
        // transaction, so the first job details transaction from renderFragmentDetails runs after
        // this listener is added, and it too triggers the first updateJOB. That refresh is what
        // reaches the fromOnStart branch.
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {

                        if (getSupportFragmentManager() != null) {
                            mJobUpdater.updateJOB();
                        }
                    }
                });

    }

    /**
     * The intent carries mJob under "job". It is kept in locService so doLogout and the logo
     * dialog can stop the same service. It is started here from onCreate and again from the GPS
     * click when the service is not running.
     */
    private void startLocationService() {
        locService = new Intent(this, WolfLocationService.class);
        locService.putExtra("job", mJob);
        startService(locService);
    }

    /**
     * Only changes the volume when the voice assistant setting is on. Music stream volume is set
     * to about three quarters of its maximum.
     */
    private void setAudioOn() {
        if(WolfHelper.isVoiceAssistantEnabled(getApplicationContext())) {
            AudioManager streamManager = (AudioManager)
                    this.getSystemService(Context.AUDIO_SERVICE);
            // Integer halving. For example, a maximum of 15 gives 7 here.
            int streamVolume = streamManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2;
            // Adds half of the half. Continuing the example, 7 + 3 = 10 out of 15; a maximum of 1
            // gives 0 + 0 = 0.
            streamVolume += streamVolume/2;

            // Flags 0 changes the level without showing the system volume UI or playing a sound.
            streamManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
        }
    }

    /**
     * Registers all nine receivers. It runs in onResume and on the GPS click, where
     * unregisterReceivers runs first so each receiver is registered only once.
     */
    private void setReceivers() {
        /*Destination Arrived*/
        IntentFilter mDestinationIntentFilter =
                new IntentFilter("com.elvevel.fleet.wolf.broadcast.DESTINATION_ARRIVED");
        // An intent matches a filter only if every category it carries is in the filter. Adding
        // CATEGORY_DEFAULT lets senders that add it match, as requestLocationUpdate does for its
        // own action.
        mDestinationIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mDestinationArrivedReceiver = new DestinationArrivedBroadcastReceiver();
        // The first two receivers are registered on the application context. An unregister through
        // any other context throws IllegalArgumentException.
        registerAppReceiver(getApplicationContext(), mDestinationArrivedReceiver,
                mDestinationIntentFilter);

        /*Destination Auto Depart Notif*/
        IntentFilter mAutoDepartNotifIntentFilter =
                new IntentFilter("com.elvevel.fleet.wolf.broadcast.DESTINATION_AUTO_DEPART_NOTIF");
        mAutoDepartNotifIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mAutodepartNotificationReceiver = new AutoDepartNotificationBroadcastReceiver();
        registerAppReceiver(getApplicationContext(), mAutodepartNotificationReceiver,
                mAutoDepartNotifIntentFilter);

        /*Destination Update*/
        IntentFilter mDestinationApproveIntentFilter =
                new IntentFilter("com.elvevel.fleet.wolf.broadcast.BROADCAST_UPDATE_DESTINATION");
        mDestinationApproveIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mDestinationReceiver = new ApprovedDestinationBroadcastReceiver();
        // From here on, receivers are registered on the activity itself.
        registerAppReceiver(this, mDestinationReceiver, mDestinationApproveIntentFilter);

        /*Job Canceled*/
        IntentFilter mCanceledIntentFilter =
                new IntentFilter("com.elvevel.fleet.wolf.broadcast.CANCEL_JOB");
        mCanceledIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mJobCanceledReceiver = new CanceledJobBroadcastReceiver();
        registerAppReceiver(this, mJobCanceledReceiver, mCanceledIntentFilter);

        /*Auto Arrived*/
        IntentFilter mAutoArriveIntentFilter =
                new IntentFilter("com.elvevel.fleet.wolf.broadcast.AUTO_ARRIVE");
        mAutoArriveIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mAutoArriveReceiver = new AutoArriveBroadcastReceiver();
        registerAppReceiver(this, mAutoArriveReceiver, mAutoArriveIntentFilter);

        /*Auto Depart*/
        IntentFilter mAutoDepartIntentFilter =
                new IntentFilter("com.elvevel.fleet.wolf.broadcast.AUTO_DEPART");
        mAutoDepartIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mAutoDepartReceiver = new AutoDepartBroadcastReceiver();
        registerAppReceiver(this, mAutoDepartReceiver, mAutoDepartIntentFilter);

        /*GPS Filter*/
        IntentFilter mGpsIntentFilter =
                new IntentFilter("com.elvevel.fleet.wolf.broadcast.SATELLITE_COUNT");
        mGpsIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mGPSStausReceiver = new GPSSatelliteStatusBroadcastReceiver();
        registerAppReceiver(this, mGPSStausReceiver, mGpsIntentFilter);

        /*Location Changed*/
        IntentFilter mLocationChangedFilter =
                new IntentFilter("com.elvevel.fleet.wolf.broadcast.LOCATION_CHANGED");
        mLocationChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mLocationChangedReceiver = new LocationChangedBroadcastReceiver();
        registerAppReceiver(this, mLocationChangedReceiver, mLocationChangedFilter);

        /*DR Not Processed Filter*/
        IntentFilter mDRsFilter =
                new IntentFilter("com.elvevel.fleet.wolf.broadcast.DR_NOT_PROCESSED");
        mDRsFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mUnprocessedDRsReceiver = new UnprocessedDRsBroadcastReceiver();
        registerAppReceiver(this, mUnprocessedDRsReceiver, mDRsFilter);

    }

    /**
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app and the system.
     * ContextCompat maps the flag onto older platform versions that lack it.
     */
    private void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Called from onPause, onDestroy, doLogout, the logo dialog's Yes button and the GPS click. A
     * receiver that is not registered makes unregisterReceiver throw IllegalArgumentException,
     * which is caught and printed here.
     */
    private void unregisterReceivers() {

        try {
            // The first two were registered on the application context, so they are unregistered
            // there.
            getApplicationContext().unregisterReceiver(mDestinationArrivedReceiver);

            getApplicationContext().unregisterReceiver(mAutodepartNotificationReceiver);

            unregisterReceiver(mDestinationReceiver);

            unregisterReceiver(mUnprocessedDRsReceiver);

            unregisterReceiver(mJobCanceledReceiver);

            unregisterReceiver(mAutoArriveReceiver);

            unregisterReceiver(mAutoDepartReceiver);

            unregisterReceiver(mGPSStausReceiver);

            unregisterReceiver(mLocationChangedReceiver);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Overrides back without calling super, so the default back behavior never runs. On job
     * details it asks before exiting. On destination details or DRs it pops one back stack entry
     * and requests a refresh. When none of the three is visible, back does nothing.
     */
    @Override
    public void onBackPressed() {

        Fragment_JobDetails mFragJbDetails = (Fragment_JobDetails) getSupportFragmentManager()
                .findFragmentByTag("frag_job_details");

        Fragment_DestinationDetails mFragDestination = (Fragment_DestinationDetails) getSupportFragmentManager()
                .findFragmentByTag("frag_destination");

        Fragment_DRs mFragDRs = (Fragment_DRs) getSupportFragmentManager()
                .findFragmentByTag("frag_drs");

        if (mFragJbDetails != null && mFragJbDetails.isVisible()) {
            showExitModal();
        } else if (mFragDestination != null && mFragDestination.isVisible()) {
            // popBackStack is asynchronous. The pop also fires the back stack listener registered
            // in onCreate.
            getSupportFragmentManager().popBackStack();
            getSupportFragmentManager().beginTransaction().remove(mFragDestination);

            /*Request update detials*/
            mJobUpdater.updateJOB();
        } else if (mFragDRs != null && mFragDRs.isVisible()) {
            getSupportFragmentManager().popBackStack();
            getSupportFragmentManager().beginTransaction().remove(mFragDRs);

            /*Request update detials*/
            mJobUpdater.updateJOB();
        }

    }

    /**
     * Receivers are registered here and removed in onPause, so broadcasts reach this activity only
     * while it is resumed. The log runs before the location request, so it uses the last stored
     * fix, which is null before any location broadcast has arrived.
     */
    @Override
    protected void onResume() {
        // Each lifecycle log passes a different pair of booleans as its fourth and fifth
        // arguments: false/true on resume and start-up, false/false on pause, and true/false on
        // destroy and when leaving a job.
        super.onResume();

        /*Set all Receivers*/
        setReceivers();

        /*Update app current status*/
        WolfHelper.setAppCurrentStatus(getApplicationContext(), "On-Resume");

        /*Execute log*/
        new WolfHelper().setLocationLog(this, mLocation, bearing, isFakeGPS,
                false, true, UsedSatellite,false);

        /*Audio*/
        setAudioOn();

        /*Request Location Update*/
        requestLocationUpdate();

        /*Update app current status*/
        WolfHelper.setAppCurrentStatus(getApplicationContext(), "Foreground");

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Broadcasts sent while paused are missed, so the location, bearing and satellite fields
        // keep their last values until the next onResume.
        unregisterReceivers();

        /*Update app current status*/
        WolfHelper.setAppCurrentStatus(getApplicationContext(), "On-Pause (minimize)");

        /*Execute log*/
        new WolfHelper().setLocationLog(this, mLocation, bearing,
                isFakeGPS,false, false, UsedSatellite,false);

        /*Update app current status*/
        WolfHelper.setAppCurrentStatus(getApplicationContext(), "Running Background");

    }

    /**
     * Logs and records status before the engine is shut down and the receivers removed, then calls
     * super last.
     */
    @Override
    protected void onDestroy() {

        /*Update app current status*/
        WolfHelper.setAppCurrentStatus(getApplicationContext(), "On-Destroy (swipe)");

        /*Execute log*/
        new WolfHelper().setLocationLog(this, mLocation, bearing,
                isFakeGPS, true, false, UsedSatellite,false);

        /*Update app current status*/
        WolfHelper.setAppCurrentStatus(getApplicationContext(), "Running Background");

        // stop cuts off any speech in progress, and shutdown frees the engine. speak must not be
        // used after this point.
        if(tts != null){
            tts.stop();
            tts.shutdown();
        }

        unregisterReceivers();
        super.onDestroy();

    }

    /**
     * Only TRIM_MEMORY_UI_HIDDEN, sent when all of the app's UI is hidden, changes the recorded
     * status. Other levels only reach super.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        if (level == android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            /*Update app current status*/
            WolfHelper.setAppCurrentStatus(getApplicationContext(), "Running Background");
        }

    }

    /**
     * Shows a toast and records the status; nothing is freed here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Toast.makeText(this, "Wolf detected that your device has low memory", Toast.LENGTH_SHORT).show();

        /*Update app current status*/
        WolfHelper.setAppCurrentStatus(getApplicationContext(), "On-Low Memory");
    }

    /**
     * Shows a one-off arrival dialog with a vibration, sound and speech for a destination whose
     * status is 0.
     */
    private class DestinationArrivedBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The Destinations object travels as a parcelable under "destination".
            final Destinations destination = intent.getParcelableExtra("destination");

            try {
                // Receivers registered without a handler run onReceive on the main thread, where
                // runOnUiThread runs the block at once.
                FragmentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Equivalent to the dialog not being shown. A second arrival broadcast
                        // while the dialog is open is dropped rather than stacking a new dialog.
                        if (mDlgArrived == null || (mDlgArrived != null && !mDlgArrived.isShowing())) {

                            // Destinations with any other status get no dialog, sound or speech.
                            if(destination.getStatus() == 0) {

                                AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(FragmentActivity.this);
                                mAlertBuilder.setIcon(R.drawable.fleet_logo);
                                mAlertBuilder.setTitle(destination.getName());
                                mAlertBuilder.setMessage("You have successfully arrived in " + destination.getDrop_off_address());
                                mAlertBuilder.setCancelable(true);
                                mAlertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // mDlgArrived and dialog refer to the same dialog here, so
                                        // both branches close it.
                                        if (mDlgArrived != null && mDlgArrived.isShowing()) {
                                            mDlgArrived.dismiss();
                                        } else {
                                            dialog.dismiss();
                                        }
                                    }
                                });

                                // Kept in a field so the check above can see whether it is still
                                // showing.
                                mDlgArrived = mAlertBuilder.create();
                                mDlgArrived.show();
                                WolfHelper.vibratePhone(getApplicationContext(),3000);
                                WolfHelper.playNotificationSound(getApplicationContext());


                                /*Speak*/
                                boolean isFilipino = WolfHelper.isTTSFilipino(getApplicationContext());
                                // The language follows isTTSFilipino. Both texts end with the
                                // destination name and drop-off address joined by a comma.
                                String speakMessage = isFilipino ? "Mahusay, ikaw ay nakarating ng maayos sa iyong destinasyon na "
                                                + destination.getName() + ", " + destination.getDrop_off_address() : "Congratulations, You have successfully arrived in "
                                                + destination.getName() + ", " + destination.getDrop_off_address();
                                speak(speakMessage);

                            }

                        }
                    }
                });
            } catch (Exception e){
                e.printStackTrace();
            }

        }

    }

    /**
     * Reacts to the result of a destination update. A success shows a toast, may clear stored
     * entries and alerts the user; every broadcast, success or not, ends with a job refresh.
     */
    private class ApprovedDestinationBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as failure.
            final boolean isSuccess = intent.getBooleanExtra("is_success", false);

            FragmentActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(isSuccess) {
                        Toast.makeText(getApplicationContext(),
                                WolfConstants.MESSAGES.APPROVED_DESTINATION_REQUEST,
                                Toast.LENGTH_SHORT).show();

                        /*Check if there is pending orders not sync yet*/
                        boolean hasPendingOrders =
                                WolfHelper.getPendingJobSync(getApplicationContext(), mJob, 7) != null
                                && WolfHelper.getPendingJobImagesSync(getApplicationContext(), mJob, 7) != null;

                        // Both pending entries for step 7 must exist and the job status must be
                        // above 5. For example, status 6 with both entries present clears them;
                        // status 5, or only the step 7 data without its images, leaves them alone.
                        if(mJob.getStatus() > 5 &&
                                hasPendingOrders) {

                            try {
                                SharedPreferences.Editor editor = getSharedPreferences(
                                        WolfConstants.WOLF_PREFERENCE, MODE_PRIVATE).edit();
                                // The keys come from getKeyODO and getKeyODO_Images for the
                                // current job and step 7, and are removed from WOLF_PREFERENCE.
                                editor.remove(WolfHelper.getKeyODO(mJob, 7)); //clear odo
                                editor.remove(WolfHelper.getKeyODO_Images(mJob, 7));//clear images
                                // apply writes asynchronously, so the removal is visible in memory
                                // at once and on disk later.
                                editor.apply();
                            } catch (Exception e){
                                e.printStackTrace();
                            }


                        }

                        WolfHelper.vibratePhone(getApplicationContext(), 3000);
                        WolfHelper.playNotificationSound(getApplicationContext());
                    }

                    /*Request udpate detials*/
                    mJobUpdater.updateJOB();

                }
            });

        }

    }

    /**
     * Shows the message from the broadcast and refreshes the job.
     */
    private class AutoArriveBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String message = intent.getStringExtra("message");

            FragmentActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                    /*Request udpate detials*/
                    mJobUpdater.updateJOB();
                }
            });
        }

    }

    /**
     * Handled the same way as auto-arrive: a toast with the "message" extra, then a job refresh.
     */
    private class AutoDepartBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            final String message = intent.getStringExtra("message");

            FragmentActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                    /*Request udpate detials*/
                    mJobUpdater.updateJOB();
                }
            });

        }

    }

    /**
     * Keeps the satellite counts, the GPS icon and the open GPS dialog up to date.
     */
    private class GPSSatelliteStatusBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // With GPS disabled the broadcast is ignored entirely, so the counts and icon keep
            // their last values.
            if(!WolfHelper.isGpsEnabled(getApplicationContext())) {
                return;
            }

            // Missing extras default to 0, which are then stored and shown like real counts.
            totalSatellite = intent.getIntExtra("satellite_count", 0);
            UsedSatellite = intent.getIntExtra("satellite_infix_count", 0);

            FragmentActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("gpssatellite", "satellites count " + totalSatellite);
                    Log.d("gpssatellite", "satellites count used in fix " + UsedSatellite);

                    // isGPSConnected decides from the number of satellites used in the fix whether
                    // the icon shows GPS as enabled or disabled.
                    if (imgGPSIcon != null) {
                        int gpsPicID = WolfHelper.isGPSConnected(UsedSatellite, getApplicationContext()) ?
                                R.drawable.gps_enabled_icon : R.drawable.gps_disable_icon;
                        imgGPSIcon.setImageResource(gpsPicID);
                    }

                    /*Check is gps layout is shown*/
                    if (mTxtTotalSatellites != null && mTxtTotalSatellites.isShown()) {
                        // These fields point at views of the last GPS dialog created. isShown is
                        // false once that dialog is closed, so its old views are not written to.
                        mTxtTotalSatellites.setText(String.valueOf(totalSatellite));
                    }

                    if (mTxtUsedSatellites != null && mTxtUsedSatellites.isShown()) {
                        mTxtUsedSatellites.setText(String.valueOf(UsedSatellite));
                    }

                    if (mTxtGPSStatus != null && mTxtGPSStatus.isShown()) {
                        mTxtGPSStatus.setText(WolfHelper.getGPSStatus(UsedSatellite, getApplicationContext()));
                    }

                }
            });

        }

    }

    /**
     * Stores the new fix, fake-GPS flag and bearing, then fills the GPS dialog fields that are on
     * screen.
     */
    private class LocationChangedBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The fields are replaced on every broadcast, whether or not the dialog is open, so
            // later logs use the newest values.
            mLocation = intent.getParcelableExtra("location");
            isFakeGPS = intent.getBooleanExtra("isFakeGPS", false);
            bearing = intent.getFloatExtra("bearing", 0);

            FragmentActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (mTxtGPSAccuracy != null && mTxtGPSAccuracy.isShown()) {
                        // The ternary boxes either a float or a String. For example, an accuracy
                        // of 4.5 shows "4.5", and a fix without accuracy shows "n/a".
                        mTxtGPSAccuracy.setText(String.valueOf(mLocation.hasAccuracy() ?
                                mLocation.getAccuracy() : "n/a"));
                    }

                    if (mTxtLatLng != null && mTxtLatLng.isShown()) {
                        // Six decimals in the default locale. For example, a latitude of 1.5 and a
                        // longitude of 2.25 show "1.500000, 2.250000".
                        mTxtLatLng.setText(String.format("%.6f", mLocation.getLatitude()) + ", " +
                                String.format("%.6f", mLocation.getLongitude()));
                    }

                    if (mTxtProvider != null && mTxtProvider.isShown()) {
                        mTxtProvider.setText(mLocation.getProvider());
                    }

                    if (mTxtGPSAltitude != null && mTxtGPSAltitude.isShown()) {
                        mTxtGPSAltitude.setText(String.valueOf(mLocation.hasAltitude() ?
                                mLocation.getAltitude() : "n/a"));
                    }

                    if (mTxtGPSBearing != null && mTxtGPSBearing.isShown()) {
                        // The degree sign is appended to the float. For example, 90.0 shows
                        // "90.0°".
                        mTxtGPSBearing.setText(String.valueOf(mLocation.hasBearing() ?
                                mLocation.getBearing() + "\u00B0" : "n/a"));
                    }

                }
            });

        }

    }

    /**
     * Ends the session only when the cancellation succeeded and names the job currently shown. Any
     * exception, including a null mJob, is printed and otherwise ignored.
     */
    private class CanceledJobBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                boolean isSuccess = intent.getBooleanExtra("is_success", false);
                // The default 0 applies when no id is sent, so the match depends on the job's own
                // id.
                int jobID = intent.getIntExtra("job_id", 0);

                if (isSuccess) {
                    if(jobID == mJob.getId()) {
                        doLogout();
                    }
                }

            } catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Shows at most one non-cancelable DR warning dialog with the broadcast's message.
     */
    private class UnprocessedDRsBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String message = intent.getStringExtra("message");

            FragmentActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!isDRNotifShown) {

                        // Set before the dialog is built, so another broadcast arriving before
                        // show() still sees the flag.
                        isDRNotifShown = true;

                        /*Warning!*/
                        AlertDialog.Builder dr_dialogBuilder = new AlertDialog.Builder(
                                FragmentActivity.this);
                        dr_dialogBuilder.setIcon(R.drawable.fleet_logo);
                        dr_dialogBuilder.setTitle("WOLF - DR Warning!!!");
                        dr_dialogBuilder.setMessage(message);
                        dr_dialogBuilder.setCancelable(false);
                        dr_dialogBuilder.setNegativeButton("Close and disregard this warning", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                isDRNotifShown = false;
                                dialogInterface.dismiss();
                            }
                        });

                        Dialog dialog = dr_dialogBuilder.create();
                        // The dismiss listener resets the flag whatever closes the dialog, not
                        // only the button.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                isDRNotifShown = false;
                            }
                        });
                        dialog.show();
                    }
                }
            });

        }

    }

    /**
     * Uses the same one-dialog guard as the arrival receiver, with the title and body taken from
     * the broadcast, and no status check or speech.
     */
    private class AutoDepartNotificationBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            final String title = intent.getStringExtra("title");
            final String body = intent.getStringExtra("body");

            try {
                FragmentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (mDlgDepartNotif == null || (mDlgDepartNotif != null && !mDlgDepartNotif.isShowing())) {

                            AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(FragmentActivity.this);
                            mAlertBuilder.setIcon(R.drawable.fleet_logo);
                            mAlertBuilder.setTitle(title);
                            mAlertBuilder.setMessage(body);
                            mAlertBuilder.setCancelable(true);
                            mAlertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            mDlgDepartNotif = mAlertBuilder.create();
                            mDlgDepartNotif.show();
                            WolfHelper.vibratePhone(getApplicationContext(), 3000);
                            WolfHelper.playNotificationSound(getApplicationContext());

                        }

                    }
                });
            } catch (Exception e){
                e.printStackTrace();
            }

        }

    }

    /**
     * Pings on AsyncTask's shared thread pool. The result is only written if the latency view of
     * the open GPS dialog is still shown.
     */
    private void checkNetworkLatency(){

        // Runs on the thread pool rather than the default serial executor, so it does not queue
        // behind other AsyncTasks such as the start-up log.
        new AsyncTask<Void, Void, String>(){

            @Override
            protected String doInBackground(Void... params) {
                return new WolfHelper().ping("www.google.com");
            }

            @Override
            protected void onPostExecute(String httpLatency) {
                super.onPostExecute(httpLatency);

                // If the GPS dialog is closed before the ping returns, the result is dropped.
                if(mTxtNetworkLatency!=null && (mTxtNetworkLatency.isShown())) {
                    mTxtNetworkLatency.setText(httpLatency);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Sends an implicit broadcast with the request action, the default category and the extra set
     * to true. Any receiver whose filter matches the action and category gets it.
     */
    private void requestLocationUpdate(){
        Intent locationIntent = new Intent();
        locationIntent.setAction("com.elvevel.fleet.wolf.broadcast.REQUEST_LOCATION_UPDATE");
        locationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        locationIntent.putExtra("request_location_update", true);
        sendBroadcast(locationIntent);
    }

    /**
     * A non-cancelable confirmation. Yes finishes the activity, and onPause and onDestroy then log
     * and unregister. Unlike doLogout and the logo dialog, the location service is not stopped
     * here.
     */
    private void showExitModal() {
        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(FragmentActivity.this);
        mAlertBuilder.setIcon(R.drawable.fleet_logo);
        mAlertBuilder.setCancelable(false);
        mAlertBuilder.setTitle("Exit Wolf");
        mAlertBuilder.setMessage("Do you want to exit in this application?");
        mAlertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                FragmentActivity.this.finish();
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The question is spoken right after the dialog appears, in the language chosen by
        // isTTSFilipino.
        mAlertBuilder.create().show();

        /*Speak*/
        boolean isFilipino = WolfHelper.isTTSFilipino(getApplicationContext());
        String speakMessage = isFilipino ? "Nais mo ba na isara ang iyong aplikasyon?" : "Do you want to exit in this application?";
        speak(speakMessage);

    }

    /**
     * Puts job details into the container under tag "frag_job_details" and adds it to the back
     * stack, which fires the refresh listener. onBackPressed never pops this level; it shows the
     * exit dialog instead.
     */
    private void renderFragmentDetails() {
        try {
            Fragment_JobDetails mFragment = new Fragment_JobDetails();
            Bundle mBundle = new Bundle();
            mBundle.putParcelable("job", mJob);
            mFragment.setArguments(mBundle);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frag_container, mFragment, "frag_job_details")
                    .addToBackStack(null).commit();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks only when both coarse and fine location are missing, so having either one is enough to
     * skip the request. Before Android M, permissions are granted at install and nothing is asked.
     */
    private void LocationChecker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                /** the request code will help you to identify the permission **/
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
            }
        }
    }

    /**
     * Request code 1002 sends the answer to the camera branches of onRequestPermissionsResult.
     */
    private void CameraPermissionChecker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED){
                /** the request code will help you to identify the permission **/
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 1002);
            }
        }
    }

    /**
     * Only the first result is checked, which for 1001 is coarse location. A denial asks again
     * unless the user chose not to be asked again. The camera is asked once the location request
     * is answered, since a request made while another is open comes back cancelled. A cancelled
     * request gives empty arrays, and the resulting index error is caught below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        try {
            if (requestCode == 1001 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "GPS Permission Granted", Toast.LENGTH_SHORT).show();
            }

            if (requestCode == 1001 && grantResults[0] == PackageManager.PERMISSION_DENIED
                    && shouldShowRequestPermissionRationale(permissions[0])) {
                LocationChecker();
            } else if (requestCode == 1001) {
                CameraPermissionChecker();
            }

            if (requestCode == 1002 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Camera Permission Granted", Toast.LENGTH_SHORT).show();
            }

            if (requestCode == 1002 && grantResults[0] == PackageManager.PERMISSION_DENIED
                    && shouldShowRequestPermissionRationale(permissions[0])) {
                CameraPermissionChecker();
            }

        } catch (Exception e){
            Log.d(WolfConstants.TAG, "[FragmentActivity][onRequestPermissionsResult] " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Required by the fragment listener interface; it does nothing.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Opens destination details under tag "frag_destination". The argument keys "destination" and
     * "job" must match what the fragment reads. The back stack entry name is only a label and is
     * not used by any lookup here.
     */
    @Override
    public void onViewDestinationDetails(Destinations destination) {
        Fragment_DestinationDetails mFragment = new Fragment_DestinationDetails();
        Bundle mBundle = new Bundle();
        mBundle.putParcelable("destination", destination);
        mBundle.putParcelable("job", mJob);

        mFragment.setArguments(mBundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frag_container, mFragment, "frag_destination")
                .addToBackStack("frag_job_details")
                .commit();
    }

    /**
     * Uses the plural keys "destinations" and "jobs", unlike onViewDestinationDetails, so
     * Fragment_DRs must read those exact keys.
     */
    @Override
    public void onViewDRClicked(Destinations destination) {
        Fragment_DRs mFragment = new Fragment_DRs();
        Bundle mBundle = new Bundle();
        mBundle.putParcelable("destinations", destination);
        mBundle.putParcelable("jobs", mJob);

        mFragment.setArguments(mBundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frag_container, mFragment, "frag_drs")
                .addToBackStack("frag_destination")
                .commit();
    }

    /**
     * Each fragment's refresh request goes through the same updater, and its result comes back
     * through onJobUpdated or onJobUpdateError.
     */
    @Override
    public void onJobDetailsRequestUpdate() {
        mJobUpdater.updateJOB();
    }

    /**
     * Fragment speech goes through speak, which stays silent when the voice assistant is off.
     */
    @Override
    public void onJobDetailsSpeak(String message) {
        speak(message);
    }

    @Override
    public void onRequestLocationUpdate() {
        requestLocationUpdate();
    }

    /**
     * Forces the disabled icon only while it is on screen. The next satellite broadcast may switch
     * it back.
     */
    @Override
    public void onGPSToggle() {
        if(imgGPSIcon != null && imgGPSIcon.isShown()) {
            imgGPSIcon.setImageResource(R.drawable.gps_disable_icon);
        }
    }

    @Override
    public void onDestinationDetailsRequestUpdate() {
        mJobUpdater.updateJOB();
    }

    @Override
    public void onDestinationDetailsSpeak(String message) {
        speak(message);
    }

    @Override
    public void onDRsRequestUpdate() {
        mJobUpdater.updateJOB();
    }

    @Override
    public void onDRsSpeak(String message) {
        speak(message);
    }

    /**
     * Defaults to US English. It switches to the first locale whose display name starts with
     * "Filipino" and that the engine reports as available at country level.
     * The choice is saved as tts_filipino.
     */
    @Override
    public void onInit(int status) {
        // A failed engine start skips language setup and only shows a toast.
        if (status == TextToSpeech.SUCCESS) {

            /*Clear voice settings*/
            SharedPreferences preferences = getSharedPreferences(WolfConstants.WOLF_PREFERENCE_TTS_SETTINGS,
                    MODE_PRIVATE);
            // commit writes synchronously, so a Filipino choice saved in an earlier run is gone
            // before the search below decides again.
            preferences.edit().clear().commit();

            // US English is the default result. It is replaced only when a matching Filipino
            // locale is found.
            int callResult = this.tts.setLanguage(Locale.US);
            Locale[] availableLocales = Locale.getAvailableLocales();

            for (Locale locale : availableLocales) {
                int availability = -1;

                try {
                    // Every locale known to the runtime is tried in turn until the first match.
                    availability = this.tts.isLanguageAvailable(locale);

                    // Only an exact LANG_COUNTRY_AVAILABLE counts; a locale with language-only
                    // support returns LANG_AVAILABLE and is skipped. getDisplayName uses the
                    // device's own language, so the match depends on the display name being in
                    // English.
                    if (availability == TextToSpeech.LANG_COUNTRY_AVAILABLE && locale.getDisplayName().startsWith("Filipino")) {
                        Log.d("locale", "locale available " + locale.getDisplayName());

                        callResult = this.tts.setLanguage(locale);

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("tts_filipino", true);
                        editor.apply();
                        break;
                    }

                } catch (Exception ignored) {
                    // An exception ends the search, leaving whichever language was set last.
                    break;
                }

            }

            // Any other result greets the user in the chosen language.
            if (callResult == TextToSpeech.LANG_MISSING_DATA || callResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
                Toast.makeText(this, "tts: Language is not supported", Toast.LENGTH_SHORT).show();
            } else {
                boolean isFilipino = WolfHelper.isTTSFilipino(getApplicationContext());
                // The greeting follows isTTSFilipino.
                String speakMessage = isFilipino ? "Maligayang araw, handa ka na bang magtrabaho?" : "Hi, Welcome to Vibal Wolf.";
                speak(speakMessage);
            }

        } else {

            Log.e("TTS", "Initilization Failed!");
            Toast.makeText(this, "tts: initialization failed", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * QUEUE_FLUSH drops anything already queued or playing, so the newest message always wins.
     * Errors from the engine are printed and shown as a toast.
     */
    private void speak(String message){
        try {
            if (WolfHelper.isVoiceAssistantEnabled(getApplicationContext())) {
                tts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
            }
        } catch (Exception ex){
            ex.printStackTrace();
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs when the current job was canceled. It logs, clears the app and search preferences,
     * deletes local data, opens the search screen and closes this one, in that order. The log runs
     * first so it still has the job's state.
     */
    private void doLogout() {
        Toast.makeText(getApplicationContext(), "Your Job was canceled!", Toast.LENGTH_SHORT).show();

        /*Update app current status*/
        WolfHelper.setAppCurrentStatus(getApplicationContext(), "Dismiss Job");

        /*Execute log*/
        new WolfHelper().setLocationLog(this, mLocation, bearing,
                isFakeGPS, true, false, UsedSatellite, false);

        /*Update app current status*/
        WolfHelper.setAppCurrentStatus(getApplicationContext(), "Open New Job");

        /*Clear search and app preferences*/
        WolfHelper.clearSearchJobPreferences(getApplicationContext());
        WolfHelper.clearPreferences(getApplicationContext());

        // Route path data is deleted only for status 7; the job row is deleted for every status.
        if (mJob.getStatus() == 7) {
            /*Delete local route path*/
            new DB_RoutePath(getApplicationContext()).clearRoutePath(mJob.getId());
        }

        /*Remove job from local db*/
        new DB_Jobs(getApplicationContext()).deleteJob(String.valueOf(mJob.getId()));

        /*Go to search new job activity*/
        Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
        // The activity is started from the application context, which is not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is required.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);

        // Stops the same service intent started in startLocationService.
        if (locService != null) {
            stopService(locService);
        }

        unregisterReceivers();
        finish();
    }

    /**
     * Asks before leaving the current job for a new search, and then speaks the question.
     */
    private View.OnClickListener onClickSearchNewJob = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(FragmentActivity.this);
            mAlertBuilder.setIcon(R.drawable.fleet_logo);
            mAlertBuilder.setTitle("Exit on current Job " + mJob.getCode());
            mAlertBuilder.setMessage("Do you want to search for a new Job?");
            mAlertBuilder.setCancelable(false);
            mAlertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    /*Update app current status*/
                    WolfHelper.setAppCurrentStatus(getApplicationContext(), "Search New Job");

                    /*Execute log*/
                    new WolfHelper().setLocationLog(getApplicationContext(), mLocation, bearing,
                            isFakeGPS, true, false, UsedSatellite,false);

                    /*Update app current status*/
                    WolfHelper.setAppCurrentStatus(getApplicationContext(), "Open New Job");

                    /*Clear All search prefereces*/
                    WolfHelper.clearSearchJobPreferences(getApplicationContext());

                    /*Check if there is pending orders not sync yet*/
                    boolean hasPendingSix = WolfHelper.getPendingJobSync(FragmentActivity.this, mJob, 6) != null
                            && WolfHelper.getPendingJobImagesSync(FragmentActivity.this, mJob, 6) != null;

                    // Step 7 counts as pending only when both of its entries exist and
                    // isAllDestinationsArrived is true for the job.
                    boolean hasPendingSeven = WolfHelper.getPendingJobSync(FragmentActivity.this, mJob, 7) != null
                            && WolfHelper.getPendingJobImagesSync(FragmentActivity.this, mJob, 7) != null
                            && WolfHelper.isAllDestinationsArrived(mJob);

                    // Local job data is deleted only for status 7 with neither step pending. For
                    // example, status 7 with both step 6 entries present keeps the job and its
                    // route path.
                    if(mJob.getStatus() == 7 &&
                            !hasPendingSix &&
                            !hasPendingSeven) {

                        /*Delete local route path*/
                        new DB_RoutePath(getApplicationContext()).clearRoutePath(mJob.getId());

                        /*Remove job from local db*/
                        new DB_Jobs(getApplicationContext()).deleteJob(String.valueOf(mJob.getId()));

                    }

                    /*Go to search new job activity*/
                    Intent intent = new Intent(FragmentActivity.this, SearchActivity.class);
                    // Started from the activity context, so no new-task flag is needed, unlike
                    // doLogout. Only the search preferences are cleared on this path, not
                    // clearPreferences.
                    FragmentActivity.this.startActivity(intent);

                    if(locService != null){
                        stopService(locService);
                    }

                    unregisterReceivers();
                    FragmentActivity.this.finish();

                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            mAlertBuilder.create().show();

            /*Speak*/
            boolean isFilipino = WolfHelper.isTTSFilipino(getApplicationContext());
            String speakMessage = isFilipino ? "Nais mo bang maghanap ng bagong gagawin na trabaho?"
                    : "Do you want to search for a new Job?";
            speak(speakMessage);

        }
    };

    /**
     * Opens the GPS status dialog after making sure the service runs and the receivers are fresh.
     * It also asks for a new location and measures network latency.
     */
    private View.OnClickListener onGPSStatus_Clicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            /*Check if wolf location service is running*/
            if(!WolfHelper.isServiceRunning(getApplicationContext(), WolfLocationService.class)){
                startLocationService();
            }

            /*Refresh Receivers*/
            unregisterReceivers();
            // Unregistering first matters because setReceivers creates new instances. Without it,
            // the old instances would stay registered and every broadcast would be handled twice.
            setReceivers();

            /*Request new update location*/
            requestLocationUpdate();

            AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(FragmentActivity.this);
            mAlertBuilder.setIcon(R.drawable.fleet_logo);
            mAlertBuilder.setTitle("GPS Status");
            mAlertBuilder.setCancelable(false);

            LayoutInflater layoutInflater = LayoutInflater.from(FragmentActivity.this);
            View mDialogView = layoutInflater.inflate(R.layout.gps_status_dialog, null);
            mAlertBuilder.setView(mDialogView);

            // The text fields are pointed at this dialog's views before the latency check starts,
            // so its onPostExecute and the receivers find them. They start showing updates once
            // show() puts the views on screen.
            mTxtGPSStatus = mDialogView.findViewById(R.id.gps_satellite_status);
            mTxtNetworkLatency = mDialogView.findViewById(R.id.gps_network_latency);
            mTxtTotalSatellites = mDialogView.findViewById(R.id.gps_total_satellites);
            mTxtUsedSatellites = mDialogView.findViewById(R.id.gps_used_satellites);
            mTxtGPSAccuracy = mDialogView.findViewById(R.id.gps_accuracy);
            mTxtLatLng = mDialogView.findViewById(R.id.gps_latlng);
            mTxtProvider = mDialogView.findViewById(R.id.gps_provider);
            mTxtGPSAltitude = mDialogView.findViewById(R.id.gps_altitude);
            mTxtGPSBearing = mDialogView.findViewById(R.id.gps_bearing);

            /*Check latency*/
            checkNetworkLatency();

            mAlertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            // Cancel only dismisses the dialog. The fields keep their views, but isShown then
            // turns false, so the receivers stop writing to them.
            mAlertBuilder.create().show();

        }
    };

}
