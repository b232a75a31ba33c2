/*
 * Shows one job's details: its header, its destination list and the actions open to the driver,
 * gated on GPS, valid device time, camera permission and network all being available.
 * renderDetails reads mJob and the pending-sync entries in SharedPreferences and sets which
 * banners, buttons and list click handlers are active, using job status 5 for the start flow and 6
 * for the completion flow. Starting or ending a job goes through the odometer modal: photos are
 * captured, rotated and collected as content URIs, then posted with the form fields by
 * AsyncFileUploader, with this fragment as the listener that clears or stores the pending-sync
 * entry. Adding a destination runs from the purpose dialog to an account search, an office list or
 * Places autocomplete, then to a JSON POST. The host activity must implement
 * OnFragmentInteractionListener; refreshes are requested through it, and new job data comes back
 * through onJobUpdated, onJobUpdateStarted and onJobUpdateError.
 */
package com.elvevel.fleet.wolf.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.squareup.picasso.Picasso;
import com.elvevel.fleet.wolf.R;
import com.elvevel.fleet.wolf.adapters.DestinationsAdapter;
import com.elvevel.fleet.wolf.adapters.VPNAccountsAdapter;
import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.helper.AsyncFileUploader;
import com.elvevel.fleet.wolf.helper.WolfBitmapRotator;
import com.elvevel.fleet.wolf.helper.WolfHTTPHelper;
import com.elvevel.fleet.wolf.helper.WolfHelper;
import com.elvevel.fleet.wolf.helper.WolfHttpGet;
import com.elvevel.fleet.wolf.models.Destinations;
import com.elvevel.fleet.wolf.models.FileImageHandler;
import com.elvevel.fleet.wolf.models.Jobs;
import com.elvevel.fleet.wolf.models.VPNAccounts;
import com.elvevel.fleet.wolf.models.VibalOffice;
import com.elvevel.fleet.wolf.parser.VPNAccountParser;
import com.elvevel.fleet.wolf.parser.VibalOfficeParser;
import com.elvevel.fleet.wolf.views.CustomGPSStatusTextView;
import com.elvevel.fleet.wolf.views.CustomServiceStatusTextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import static com.elvevel.fleet.wolf.constants.WolfConstants.TAG;

/**
 * Acts as the DestinationsAdapter callback target for cancel and per-destination sync buttons. It
 * also serves as the AsyncFileUploader listener for the job start and end uploads started here,
 * whether from the odometer modal or from the sync buttons.
 */
public class Fragment_JobDetails
        extends Fragment
        implements DestinationsAdapter.DestinationAdapterListener, AsyncFileUploader.AsyncFileUploaderListener
{
    /**
     * Set in onAttach from the host context and cleared at the start of onDetach. Receivers,
     * dialogs and upload callbacks all call through it to speak prompts and request job refreshes.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Cached root view. onCreateView inflates and wires it only while it is null, so returning to
     * this fragment reuses the same widgets, adapter and listeners.
     */
    protected View mView;
    protected LinearLayout mContainerJobSync;
    protected Button mBtnSyncJob;
    protected Button mBtnSyncJobComplete;
    protected Button mBtnEnableGPS;
    protected RelativeLayout mContainerNoGps;
    protected RelativeLayout mContainerInvalidTime;
    protected RelativeLayout mContainerNoNetwork;
    protected RelativeLayout mContainerCameraDisabled;

    /**
     * Comes from the "job" argument and is replaced by onJobUpdated. Status 5 offers the
     * start-odometer button; status 6 offers the end-odometer and add-location buttons and titles
     * the modal "Complete your Job".
     */
    protected Jobs mJob;
    protected TextView mTxtJobName;
    protected CustomServiceStatusTextView mTxtJobStatusName;
    protected TextView mTxtJobTravelType;
    protected CustomGPSStatusTextView mTxtGPSStatus;
    protected LinearLayout mContainerMain;
    protected Button mBtnAddOdometer;
    protected Button mBtnEndOdometer;
    protected Button mBtnAddLocation;
    protected ListView mListRoutes;
    protected DestinationsAdapter mListAdapter;

    /**
     * Each dialog is kept in a field so dismissAllModals can close whatever is open when the GPS,
     * time or network state changes. Each field holds only the most recently created dialog of its
     * kind.
     */
    private Dialog dlgJobDetails;
    private Dialog dlgOdometerModal;
    private Dialog dlgLocationPurpose;
    private Dialog dlgAddLocation;
    private Dialog dlgCancelDestination;
    private Dialog dlgOffices;
    private Dialog dlgVPNAccounts;
    private Dialog dlgPreviewImageDelete;

    //EXPLANATORY TEXTVIEWS
    protected TextView mTxtPreviousODOLbl;
    protected TextView mTxtOdometerLabel;
    protected LinearLayout mImageCollectionContainer;

    //TEXTBOXES
    protected EditText mEtxtOdometer;
    protected EditText mEtxtStartedBy;
    protected EditText mEtxtJobRemarks;
    protected Button mBtnTakePhoto;
    protected Button mBtnSaveOdometer;
    protected Button mBtnCancelOdometer;
    /**
     * Set when an office radio button is tapped and read by the office dialog's Add button.
     * openVibalOfficesDialog resets it to null, so an Add tap with no selection is rejected.
     */
    protected VibalOffice selectedOffice;
    protected VPNAccountsAdapter mAccountAdapter;
    /**
     * The account picked in the account-search dialog. When non-null, showAddLocationModal sends
     * its name and account code in place of the place address as the destination name. It is reset
     * when the purpose dialog opens and after each add-location attempt.
     */
    protected VPNAccounts mSelectedVPNAccount;
    /**
     * Text of the most recent account search. fetchVPNClients drops replies whose query no longer
     * matches, and clearing the search box sets it to null.
     */
    protected String mVPNQuery;

    /**
     * Content URI for the camera app to write the full-size photo into; it is built from
     * mFileHandler's file through the app's FileProvider authority.
     */
    protected Uri fileUri;
    /**
     * Describes the file created for the current capture. onActivityResult reads its path for
     * rotation and deletes its file once the rotated copy exists, so only one capture can be in
     * flight at a time.
     */
    protected FileImageHandler mFileHandler;
    protected Uri resizedFileUri;
    /**
     * Content-URI strings of the rotated photos for the open odometer modal, in capture order. A
     * save requires at least one entry, and the take-photo button is hidden once there are five or
     * more.
     */
    protected ArrayList<String> mImageCollections;

    /**
     * Request-type code chosen in the purpose dialog and sent as "request_type". -1 means nothing
     * is chosen; the positive button rejects that value, and every exit path of the add-location
     * flow resets to it.
     */
    protected int selectedRequestType = -1;
    /**
     * True while an upload or a job update runs. It hides the start and end odometer buttons in
     * renderDetails, blocks their click handlers and stops pull-to-refresh from requesting another
     * update.
     */
    protected boolean isSaving;
    protected ProgressDialog progressdialog;

    /**
     * Recomputed by renderDetails from stored sync data. Start needs both stored params and images
     * for status 6; end also needs every destination to have arrived.
     */
    protected boolean hasPendingStartJobSync;
    protected boolean hasPendingEndJobSync;

    /**
     * Set only between onJobUpdateStarted and the matching updated or error callback. While true,
     * destination taps are refused with a spoken message.
     */
    protected boolean isJobUpdating = false;
    protected SwipeRefreshLayout mRefreshLayout;

    /**
     * Takes the refreshed job, clears both busy flags, stops the adapter's and the swipe layout's
     * progress indicators and re-renders. It needs init to have run, since it uses mListAdapter
     * and mRefreshLayout directly.
     */
    public void onJobUpdated(Jobs job) {
        this.mJob = job;
        this.isSaving = false;
        this.isJobUpdating = false;
        this.mListAdapter.updateProgressStatus(false);
        this.mRefreshLayout.setRefreshing(false);
        renderDetails();
    }

    /**
     * Hides the start and end odometer buttons right away rather than waiting for renderDetails,
     * which would hide them anyway while isSaving is true. It starts the spinner only if it is not
     * already running, because a pull gesture may have started it.
     */
    public void onJobUpdateStarted() {
        this.isSaving = true;
        this.isJobUpdating = true;
        this.mListAdapter.updateProgressStatus(true);
        this.mBtnAddOdometer.setVisibility(View.GONE);
        this.mBtnEndOdometer.setVisibility(View.GONE);

        if(mRefreshLayout!=null){
            if(!mRefreshLayout.isRefreshing()) {
                mRefreshLayout.setRefreshing(true);
            }
        }
    }

    /**
     * Keeps the previous mJob but clears the busy flags and re-renders, which brings back the
     * buttons that were hidden while the update ran.
     */
    public void onJobUpdateError(Exception e) {
        this.isSaving = false;
        this.isJobUpdating = false;
        this.mListAdapter.updateProgressStatus(false);
        this.mRefreshLayout.setRefreshing(false);
        renderDetails();
    }


    /**
     * Request codes that let onActivityResult tell a camera capture apart from a Places
     * autocomplete result; both activities are launched from this fragment.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 100;
    private static final int PLACE_PICKER_REQUEST = 10239;


    public Fragment_JobDetails()
    {
        // Required empty public constructor
    }

    /**
     * The job is stored under "job", the key onCreate reads back.
     */
    public static Fragment_JobDetails newInstance(Jobs job)
    {
        Fragment_JobDetails fragment = new Fragment_JobDetails();
        Bundle args = new Bundle();
        args.putParcelable("job", job);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the job argument and registers three receivers on the context. Each registration here
     * is matched by an unregister in onDetach, so adding a receiver needs a matching removal
     * there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mJob = getArguments().getParcelable("job");
        }

        // The time receiver is registered twice with separate filters, once for a clock change and
        // once for a time-zone change; its onReceive handles both actions the same way.
        getContext().registerReceiver(mGpsSwitchStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        getContext().registerReceiver(mTimeSwitchStateReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
        getContext().registerReceiver(mTimeSwitchStateReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
        getContext().registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The photo list exists before any view is created because clearModalView and the photo
        // callbacks add to or replace it.
        mImageCollections = new ArrayList<>();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Because mView is cached, init runs only on the first call; later calls return the same
        // view hierarchy with its listeners already attached.
        Log.d(TAG, "Re-initialized onCreateView");
        if(mView==null){
            Log.d(TAG, "Re-initialized mView");
            mView = inflater.inflate(R.layout.activity_job_details, container, false);
            init();
        }
        // A recreated view starts with no save in progress and no collected photos, so the
        // odometer modal opens empty after the fragment comes back.
        this.isSaving = false;
        mImageCollections = new ArrayList<>();
        return mView;
    }

    /**
     * Re-renders on each resume so that device-state changes made while paused, such as turning
     * GPS on in settings, show up on screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        renderDetails();
    }

    /**
     * Receivers may run off the UI thread, so each one posts its work through the host activity's
     * runOnUiThread. Open dialogs are dismissed before re-rendering because the main content may
     * be hidden when a device check now fails.
     */
    private BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION))
                    {
                        dismissAllModals();
                        renderDetails();
                    }
                    // The host is asked for a location update and told about the GPS change for
                    // every broadcast this receiver gets, not only when the action matches.
                    mListener.onRequestLocationUpdate();
                    mListener.onGPSToggle();
                }
            });
        }
    };

    /**
     * A clock or time-zone change can make isDeviceTimeValid fail, which hides the main content
     * and shows the invalid-time banner, so open dialogs are closed first.
     */
    private BroadcastReceiver mTimeSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED))
                    {
                        dismissAllModals();
                        renderDetails();
                    }else if(intent.getAction().equals(Intent.ACTION_TIME_CHANGED))
                    {
                        dismissAllModals();
                        renderDetails();
                    }
                }
            });
        }
    };

    /**
     * Connectivity changes toggle the no-network banner. The host is also asked for a fresh
     * location after each connectivity broadcast.
     */
    private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
                    {
                        dismissAllModals();
                        renderDetails();
                    }
                    mListener.onRequestLocationUpdate();
                }
            });
        }
    };

    /**
     * The listener is cleared before the receivers (the destination list's location receiver too)
     * are unregistered and before super.onDetach runs.
     */
    @Override
    public void onDetach() {
        mListener=null;
        getContext().unregisterReceiver(mGpsSwitchStateReceiver);
        getContext().unregisterReceiver(mTimeSwitchStateReceiver);
        getContext().unregisterReceiver(mNetworkStateReceiver);
        // The adapter exists only if init ran, which happens on the first onCreateView; a fragment
        // detached before its view was created has no adapter to unregister.
        if (mListAdapter != null) mListAdapter.unregisterReceiver();
        super.onDetach();
    }


    /**
     * While a save runs, the pull gesture is cancelled at once. Otherwise the host is asked for an
     * update, and the spinner keeps running until onJobUpdated or onJobUpdateError stops it.
     */
    private SwipeRefreshLayout.OnRefreshListener onRefresh_layout = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh()
        {
            if (!isSaving) {
                mListener.onJobDetailsRequestUpdate();
            }else{
                mRefreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * Opens the purpose dialog, which starts the add-destination flow described in
     * showLocationPurpose.
     */
    private View.OnClickListener onAddLocation_Clicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showLocationPurpose();
        }
    };

    /**
     * Refuses to open the start modal while isSaving is true, so a second odometer upload cannot
     * begin before the first one's callbacks arrive.
     */
    private View.OnClickListener onAddOdometer_Clicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(isSaving){
                Toast.makeText(getActivity(), "Some process is currently running in background, please wait...", Toast.LENGTH_SHORT).show();
                return;
            }
            showOdometerModal();
        }
    };

    private boolean isAllDestinationsCompleted(Jobs job){

        if((job!=null) && (job.getDestinations().size() > 0))
        {
            int completeParcels = 0;
            for (Destinations destinationObj : job.getDestinations()) {
                if(destinationObj.getStatus() == 6 || destinationObj.getStatus() == 7){
                    ++completeParcels;
                }
            }

            if(completeParcels>1){
                return false;
            }

            for (Destinations destinationObj : job.getDestinations()) {
                if((destinationObj.getStatus() == 6 || destinationObj.getStatus() == 7 || destinationObj.getStatus() == 1) || (destinationObj.getStatus()==8)){
                }
            }

            int allParcels = job.getDestinations().size();
        }

        return true;
    }

    /**
     * Ending the job needs two checks: no save may be running, and
     * WolfHelper.hasRemarksAllDestination must pass, meaning every destination has its details
     * entered. The same modal is then shown with its completion wording.
     */
    private View.OnClickListener onEndOdometer_Clicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(isSaving){
                Toast.makeText(getActivity(), "Some process is currently running in background, please wait...", Toast.LENGTH_SHORT).show();
                return;
            }
            if(!WolfHelper.hasRemarksAllDestination(mJob))
            {
                Toast.makeText(getActivity(), "Some of your destinations has no details.", Toast.LENGTH_SHORT).show();
                return;
            }

            showOdometerModal();
        }
    };


    /**
     * Tapping the job name opens the read-only details dialog with odometer readings, crew,
     * schedule and start and end photos.
     */
    private View.OnClickListener onJobCode_Clicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showJobDetailsModal();
        }
    };

    /**
     * Binds the views of the freshly inflated layout and builds the destination adapter from the
     * job's type id. mJob must therefore already be set from the arguments, or getType_id fails
     * here.
     */
    private void init()
    {
        mRefreshLayout = mView.findViewById(R.id.job_details_refresh_layout);
        mRefreshLayout.setOnRefreshListener(onRefresh_layout);

        mContainerJobSync = mView.findViewById(R.id.container_job_sync);
        mContainerMain = mView.findViewById(R.id.container_main);
        mContainerNoGps = mView.findViewById(R.id.container_no_gps);
        mContainerInvalidTime = mView.findViewById(R.id.container_time_invalid);
        mContainerNoNetwork = mView.findViewById(R.id.container_no_network);
        mContainerCameraDisabled = mView.findViewById(R.id.container_camera_disabled);
        mBtnSyncJob = mView.findViewById(R.id.btn_sync_job);
        mBtnSyncJobComplete = mView.findViewById(R.id.btn_sync_job_complete);
        mBtnEnableGPS = mView.findViewById(R.id.btn_enable_gps);
        mTxtJobName = mView.findViewById(R.id.job_detail_name);
        mTxtJobStatusName = mView.findViewById(R.id.job_detail_status_name);
        mTxtJobTravelType = mView.findViewById(R.id.job_detail_travel_type);
        mTxtGPSStatus = mView.findViewById(R.id.gps_status);
        mBtnAddOdometer = mView.findViewById(R.id.btn_add_odometer);
        mBtnEndOdometer = mView.findViewById(R.id.btn_end_odometer);
        mBtnAddLocation = mView.findViewById(R.id.btn_add_location);

        mBtnEnableGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildAlertMessageNoGps();
            }
        });
        // The enable-GPS button is shown only when WolfHelper.isGPSButtonShow allows it; its click
        // opens the settings prompt built in buildAlertMessageNoGps.
        mBtnEnableGPS.setVisibility((WolfHelper.isGPSButtonShow(getContext())) ? View.VISIBLE: View.GONE);
        mListRoutes = mView.findViewById(R.id.job_detail_route_list);
        // The adapter gets the application context and this fragment as its listener, so cancel
        // and sync taps on rows come back to the onCancelDestination and onSync methods below.
        mListAdapter = new DestinationsAdapter(getActivity().getApplicationContext(), mJob.getType_id(), this);
        mListRoutes.setAdapter(mListAdapter);
        renderDetails();
    }

    /**
     * Empties the modal's text fields, re-enables Save and drops the collected photos by replacing
     * the list. The preview is redrawn only while the modal is on screen, since the preview
     * container belongs to that modal.
     */
    private void clearModalView() {
        mEtxtStartedBy.setText(null);
        mEtxtJobRemarks.setText(null);
        mEtxtOdometer.setText(null);
        mBtnSaveOdometer.setEnabled(true);
        mImageCollections = new ArrayList<>();

        if(dlgOdometerModal!=null){
            if(dlgOdometerModal.isShowing()){
                previewSelectedImages();
            }
        }
    }

    /**
     * Builds a non-cancelable prompt whose Yes button opens the system location-source settings.
     * The same question is also spoken through the host, in Filipino or English depending on the
     * TTS setting.
     */
    private void buildAlertMessageNoGps()
    {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setIcon(R.drawable.fleet_logo);
            builder.setTitle("GPS is disabled!");
            builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();

            mListener.onJobDetailsSpeak(WolfHelper.isTTSFilipino(getContext()) ? "Naka-off ang iyong GPS, nais mo ba itong buksan?" : "Your GPS seems to be disabled, do you want to enable it?");
    }

    /**
     * Closes every tracked dialog that is currently showing. The receivers call it before
     * re-rendering, so no dialog stays open over content that may now be hidden.
     */
    private void dismissAllModals() {
        if(dlgOdometerModal!=null){
            if(dlgOdometerModal.isShowing()){
                dlgOdometerModal.dismiss();
            }
        }

        if(dlgAddLocation!=null){
            if(dlgAddLocation.isShowing()){
                dlgAddLocation.dismiss();
            }
        }

        if(dlgCancelDestination!=null){
            if(dlgCancelDestination.isShowing()){
                dlgCancelDestination.dismiss();
            }
        }

        if(dlgJobDetails!=null){
            if(dlgJobDetails.isShowing()){
                dlgJobDetails.dismiss();
            }
        }

        if(dlgLocationPurpose!=null){
            if(dlgLocationPurpose.isShowing()){
                dlgLocationPurpose.dismiss();
            }
        }

        if(dlgPreviewImageDelete!=null){
            if(dlgPreviewImageDelete.isShowing()){
                dlgPreviewImageDelete.dismiss();
            }
        }

        if(dlgVPNAccounts!=null){
            if(dlgVPNAccounts.isShowing()){
                dlgVPNAccounts.dismiss();
            }
        }

        if(dlgOffices!=null){
            if(dlgOffices.isShowing()){
                dlgOffices.dismiss();
            }
        }
    }

    /**
     * Sets banner and content visibility from the four device checks, then, when the job is
     * present and all checks pass, decides which sync, odometer and add-location controls are
     * active and refreshes the destination list. It runs from init, onResume, the receivers and
     * each job-update callback.
     */
    private void renderDetails()
    {
        // The main content needs all four checks to pass, while each failing check shows its own
        // banner. With GPS off and no network, for example, two banners show and the main content
        // is hidden.
        mContainerMain.setVisibility((WolfHelper.isGpsEnabled(getContext()) && WolfHelper.isDeviceTimeValid(getContext()) && WolfHelper.hasCameraPermission(getContext()) && WolfHelper.isNetWorkConnected(getContext())) ? View.VISIBLE: View.GONE);
        mContainerNoNetwork.setVisibility((!WolfHelper.isNetWorkConnected(getContext())) ? View.VISIBLE: View.GONE);
        mContainerNoGps.setVisibility((!WolfHelper.isGpsEnabled(getContext())) ? View.VISIBLE: View.GONE);
        mContainerInvalidTime.setVisibility((!WolfHelper.isDeviceTimeValid(getContext())) ? View.VISIBLE: View.GONE);
        mContainerCameraDisabled.setVisibility((!WolfHelper.hasCameraPermission(getContext())) ? View.VISIBLE: View.GONE);

        // When any check fails, the block below is skipped, so buttons and listeners keep whatever
        // state an earlier render gave them.
        if(mJob!=null && (WolfHelper.isGpsEnabled(getContext()) && WolfHelper.isDeviceTimeValid(getContext()) && WolfHelper.hasCameraPermission(getContext()) && WolfHelper.isNetWorkConnected(getContext()))) {

            // Stored data for status 6 comes from a failed start-odometer upload. Both the params
            // string and the image list must be present for the start sync button to appear.
            String jobSyncData = WolfHelper.getPendingJobSync(getContext(), mJob, 6);
            ArrayList<String> jobSyncImageData = WolfHelper.getPendingJobImagesSync(getContext(), mJob, 6);
            hasPendingStartJobSync = (jobSyncData!=null && jobSyncImageData!=null);

            String jobSyncEndData = WolfHelper.getPendingJobSync(getContext(), mJob, 7);
            ArrayList<String> jobSyncEndImageData = WolfHelper.getPendingJobImagesSync(getContext(), mJob, 7);
            // End sync also needs isAllDestinationsArrived. A failed end upload stays hidden until
            // every destination has arrived.
            hasPendingEndJobSync = (jobSyncEndData!=null && jobSyncEndImageData!=null && WolfHelper.isAllDestinationsArrived(mJob));

            // The sync bar is hidden only when neither sync is pending; the two buttons inside it
            // are then toggled one by one.
            mContainerJobSync.setVisibility((!hasPendingStartJobSync && !hasPendingEndJobSync) ? View.GONE:View.VISIBLE);
            mBtnSyncJob.setOnClickListener(onBtnSyncClicked);
            mBtnSyncJobComplete.setOnClickListener(onBtnSyncJobCompleteClicked);

            mBtnSyncJob.setVisibility(hasPendingStartJobSync ? View.VISIBLE : View.GONE);
            mBtnSyncJobComplete.setVisibility(hasPendingEndJobSync ? View.VISIBLE : View.GONE);

            // The start button appears only for status 5 and only when no save is running, so a
            // tap cannot start a second upload.
            if (mJob.getStatus() == 5 && !isSaving) {
                mBtnAddOdometer.setVisibility(View.VISIBLE);
            } else {
                mBtnAddOdometer.setVisibility(View.GONE);
            }
            // In status 5 rows cannot be tapped, so destination details open only after the job
            // has started.
            if (mJob.getStatus() == 5) {
                mListRoutes.setOnItemClickListener(null);
            } else {
                mListRoutes.setOnItemClickListener(onRoutes_clicked);
            }
            // The end button needs status 6, no save in progress and a non-zero value from
            // isLastDestination. That same value is sent as last_destination_id when the job is
            // ended.
            if (mJob.getStatus() == 6 && !isSaving && WolfHelper.isLastDestination(mJob) != 0) {
                mBtnEndOdometer.setVisibility(View.VISIBLE);
            } else {
                mBtnEndOdometer.setVisibility(View.GONE);
            }

            // In status 6 the add-location button depends on the job type. Types 7 and 8 need any
            // destination with status 1, 6, 7 or 8. Type 1 also needs that destination's request
            // type to be one of the delivery names or "Pull Out". For example, a type 1 job whose
            // only status 6 destination is a "Meals" stop gets no button. Other types always show
            // it.
            if (mJob.getStatus() == 6) {
                boolean hasPendingDestinations = false;
                if (mJob.getType_id() == 7 || mJob.getType_id() == 8) {
                    for (Destinations destinationObj : mJob.getDestinations()) {
                        if (destinationObj.getStatus() == 6 || destinationObj.getStatus() == 7 || destinationObj.getStatus() == 1 || destinationObj.getStatus() == 8) {
                            hasPendingDestinations = true;
                            break;
                        }

                    }
                } else if (mJob.getType_id() == 1) {
                    for (Destinations destinationObj : mJob.getDestinations()) {
                        if ((destinationObj.getStatus() == 6 || destinationObj.getStatus() == 7 || destinationObj.getStatus() == 1 || destinationObj.getStatus() == 8) && (destinationObj.getRequest_type_name().equalsIgnoreCase("Delivery-Private") || destinationObj.getRequest_type_name().equalsIgnoreCase("Delivery-Public") || destinationObj.getRequest_type_name().equalsIgnoreCase("Delivery") || destinationObj.getRequest_type_name().equalsIgnoreCase("Pull Out"))) {
                            hasPendingDestinations = true;
                            break;
                        }
                    }
                } else {
                    // Other job types can always add a location
                    hasPendingDestinations = true;
                }
                mBtnAddLocation.setVisibility(hasPendingDestinations ? View.VISIBLE : View.GONE);
                // The click listener is removed together with the hidden button, so a stale
                // listener from an earlier render cannot fire.
                mBtnAddLocation.setOnClickListener(hasPendingDestinations ? onAddLocation_Clicked : null);
            } else {
                mBtnAddLocation.setVisibility(View.GONE);
                mBtnAddLocation.setOnClickListener(null);
            }

            // These listeners are set again on every render; each handler checks isSaving and the
            // other conditions itself when clicked.
            mBtnEndOdometer.setOnClickListener(onEndOdometer_Clicked);
            mBtnAddOdometer.setOnClickListener(onAddOdometer_Clicked);
            mTxtJobName.setOnClickListener(onJobCode_Clicked);
            mTxtJobName.setText(mJob.getCode());
            mTxtJobStatusName.setText(mJob.getStatus_name());
            mTxtJobTravelType.setText(mJob.getType_name());

            // After the adapter gets the new destinations and job status, the list height is
            // recomputed so every row is laid out at full height.
            if (mJob.getDestinations() != null) {
                mListAdapter.updateDestinations(mJob.getDestinations(), mJob.getStatus());
                setListViewHeightBasedOnChildren(mListRoutes);
            }
        }
    }

    /**
     * Decides whether a tapped destination may open its details. The pending list holds
     * destinations with status 6, 7 or 10. A tap is allowed when the tapped row is in that list,
     * or the list is non-empty and the row's status is 1, 6, 7 or 8, or the list is empty and the
     * status is 0, 1, 6, 7 or 8. For example, with one status 10 row pending, a status 0 row is
     * refused with a toast.
     */
    private AdapterView.OnItemClickListener onRoutes_clicked = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
        {
            // While a job update is in flight the list may be stale, so the tap is refused and the
            // wait message is both shown and spoken.
            if(isJobUpdating){
                Toast.makeText(getContext(), "Job is updating, please wait...", Toast.LENGTH_SHORT).show();
                mListener.onJobDetailsSpeak((WolfHelper.isTTSFilipino(getContext())) ? "Maghintay habang nag uupdate ng mga detalye." : "Job is updating, please wait...");
                return;
            }
            // The row object comes from the adapter by position; the eligibility checks below
            // compare it with the pending list by id.
            Destinations destinationObj =(Destinations)adapterView.getItemAtPosition(position);

            ArrayList<Destinations> pendingParcels = pendingArrivedDestinations(mJob);
            boolean isDestinationEligibleViewTP = false;
            for (Destinations pendingDestination: pendingParcels)
            {
                if (pendingDestination.getId() == destinationObj.getId()) {
                    isDestinationEligibleViewTP = true;
                    break;
                }
            }

            boolean enablePCCheckList = false;
            if(pendingParcels.size() > 0 && isDestinationEligibleViewTP)
            {
                enablePCCheckList=true;
            }

            if( pendingParcels.size() > 0 && (destinationObj.getStatus() == 1 || destinationObj.getStatus() == 6 || destinationObj.getStatus() == 7 || destinationObj.getStatus() == 8) )
            {
                enablePCCheckList=true;
            }
            if( pendingParcels.size()==0 && (destinationObj.getStatus() == 0 || destinationObj.getStatus() == 1 || destinationObj.getStatus() == 6 || destinationObj.getStatus() == 7 || destinationObj.getStatus() == 8))
            {
                enablePCCheckList=true;
            }

            // A request type of "meals", compared without regard to case, skips the eligibility
            // checks and always opens details.
            if(destinationObj.getRequest_type_name().equalsIgnoreCase("meals"))
            {
                //ENABLE CONTINUE COMPLETION TO ALL MEAL DESTINATIONS
                mListener.onViewDestinationDetails(destinationObj);
            }else if( enablePCCheckList ){ //NOT MEAL
                mListener.onViewDestinationDetails(destinationObj);
            } else {
                Toast.makeText(getContext(), WolfConstants.MESSAGES.PENDING_ARRIVED_DESTINATION, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Resets the request type and account, then offers a single-choice list for the job's type id,
     * mapping each position to a request-type code. The OK handler sends codes 1 to 4 to the
     * account search, 7 to the office list and any other code straight to Places autocomplete. A
     * type 2 job picking position 1 gets code 2, which opens the account search.
     */
    private void showLocationPurpose()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Select Purpose");
        builder.setIcon(R.drawable.fleet_logo);
        builder.setCancelable(false);

        selectedRequestType = -1;
        mSelectedVPNAccount = null;


        // Job types without a branch here get no choice list, so OK finds -1 and only shows the
        // "No Selected Request Type" toast.
        if(mJob.getType_id()==2)
        {
            // Positions 0 to 10 map to codes 3, 2, 4, 5, 6, 0, 7, 8, 9, 12, 15; the order must
            // match the request_type_sales string array. Position 6 gives code 7, which leads to
            // the office list.
            builder.setSingleChoiceItems(R.array.request_type_sales,selectedRequestType, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(which==0){
                        selectedRequestType = 3;
                    }
                    if(which==1){
                        selectedRequestType = 2;
                    }
                    if(which==2){
                        selectedRequestType = 4;
                    }
                    if(which==3){
                        selectedRequestType = 5;
                    }
                    if(which==4){
                        selectedRequestType = 6;
                    }
                    if(which==5){
                        selectedRequestType = 0;
                    }
                    if(which==6){
                        selectedRequestType = 7;
                    }
                    if(which==7){
                        selectedRequestType = 8;
                    }
                    if(which==8){
                        selectedRequestType = 9;
                    }
                    if(which==9){
                        selectedRequestType = 12;
                    }
                    if(which==10){
                        selectedRequestType = 15;
                    }
                }
            });
        }else if(mJob.getType_id()==4)
        {
            // Positions 0 to 5 map to codes 4, 6, 0, 7, 8, 9, matching request_type_collections;
            // position 0 therefore goes through the account search.
            builder.setSingleChoiceItems(R.array.request_type_collections,selectedRequestType, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(which==0){
                        selectedRequestType = 4;
                    }
                    if(which==1){
                        selectedRequestType = 6;
                    }
                    if(which==2){
                        selectedRequestType = 0;
                    }
                    if(which==3){
                        selectedRequestType = 7;
                    }
                    if(which==4){
                        selectedRequestType = 8;
                    }
                    if(which==5){
                        selectedRequestType = 9;
                    }
                }
            });
        }
        else if(mJob.getType_id()==5)
        {
            // Positions 0 to 3 map to codes 0, 6, 7, 8, matching request_type_ob; none of these
            // needs an account.
            builder.setSingleChoiceItems(R.array.request_type_ob,selectedRequestType, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(which==0){
                        selectedRequestType = 0;
                    }
                    if(which==1){
                        selectedRequestType = 6;
                    }
                    if(which==2){
                        selectedRequestType = 7;
                    }
                    if(which==3){
                        selectedRequestType = 8;
                    }
                }
            });
        }
        else if(mJob.getType_id()==1 || mJob.getType_id()==3)
        {
            // Shared by job types 1 and 3: positions 0 to 3 map to codes 6, 7, 8, 12, matching
            // request_type_warehouse.
            builder.setSingleChoiceItems(R.array.request_type_warehouse,selectedRequestType, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(which==0){
                        selectedRequestType = 6;
                    }
                    if(which==1){
                        selectedRequestType = 7;
                    }
                    if(which==2){
                        selectedRequestType = 8;
                    }
                    if(which==3){
                        selectedRequestType = 12;
                    }
                }
            });
        }
        else if(mJob.getType_id()==7)
        {
            // Positions 0 to 4 map to codes 13, 6, 8, 12, 7, matching
            // request_type_travel_delivery; position 4 opens the office list.
            builder.setSingleChoiceItems(R.array.request_type_travel_delivery, selectedRequestType, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(which == 0){
                        selectedRequestType = 13;
                    }
                    if(which == 1){
                        selectedRequestType = 6;
                    }
                    if(which == 2){
                        selectedRequestType = 8;
                    }
                    if(which == 3){
                        selectedRequestType = 12;
                    }
                    if(which == 4){
                        selectedRequestType = 7;
                    }
                }
            });
        }
        else if(mJob.getType_id()==8)
        {
            // Positions 0 to 4 map to codes 14, 6, 8, 12, 7, matching request_type_travel_office;
            // this array's order differs from the delivery array only in its first entry.
            builder.setSingleChoiceItems(R.array.request_type_travel_office, selectedRequestType, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(which == 0){
                        selectedRequestType = 14;
                    }
                    if(which == 1){
                        selectedRequestType = 6;
                    }
                    if(which == 2){
                        selectedRequestType = 8;
                    }
                    if(which == 3){
                        selectedRequestType = 12;
                    }
                    if(which==4){
                        selectedRequestType = 7;
                    }
                }
            });
        }

        // An AlertDialog button closes its dialog after its handler returns, so an OK with no
        // choice shows the toast and the user has to reopen the purpose dialog.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(selectedRequestType== -1){
                    Toast.makeText(getContext(), "No Selected Request Type", Toast.LENGTH_SHORT).show();
                    return;
                }

                if(selectedRequestType==1 || selectedRequestType==2 || selectedRequestType==3 || selectedRequestType==4)
                {
                    // Account-based types search for an account first; the account picked there is
                    // later combined with the chosen place in showAddLocationModal.
                    openVPNAccountsDialog();
                }else if(selectedRequestType == 7)
                {
                    // Code 7 loads the office list from the server. The office's own address and
                    // coordinates are used, so no map search takes place.
                    fetchVibalOffices();
                }else {
                    dlgLocationPurpose.dismiss();
                    openGooglePlaceSearch();
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling clears both selections so that a later flow does not carry over an
                // old type or account.
                selectedRequestType = -1;
                mSelectedVPNAccount = null;
                dialog.dismiss();
            }
        });

        dlgLocationPurpose = builder.create();
        dlgLocationPurpose.show();

        mListener.onJobDetailsSpeak((WolfHelper.isTTSFilipino(getContext())) ? "Pumili ng iyong gagawin na uri ng trabaho." : "Choose your purpose for a new destination request.");
    }

    /**
     * Initializes the Places SDK once, using the key from string resources, then launches
     * full-screen autocomplete limited to country "PH". It requests only id, name, address and
     * lat/lng, which are the fields showAddLocationModal reads. The result returns to
     * onActivityResult, and setup failures only show a toast.
     */
    private void openGooglePlaceSearch()
    {
        try {
            String apiKey = getResources().getString(R.string.api_key);

            if (!Places.isInitialized()) {
                Places.initialize(getContext(), apiKey);
            }

            // Set the fields to specify which types of place data to
            // return after the user has made a selection.
            List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME,Place.Field.ADDRESS ,Place.Field.LAT_LNG);

            // Start the autocomplete intent.
            Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).setCountry("PH")
                    .build(getContext());
            startActivityForResult(intent, PLACE_PICKER_REQUEST);

        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a read-only dialog from a freshly inflated layout each time, so the photo strips
     * below are added to empty containers. Commute jobs hide three vehicle-related sections, and
     * the copies row appears only when the copy count is positive.
     */
    private void showJobDetailsModal()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View mJobDetailsView = LayoutInflater.from(getContext()).inflate(R.layout.jobdetails_modal, null);
        builder.setView(mJobDetailsView);
        builder.setTitle(mJob.getCode());
        builder.setIcon(R.drawable.fleet_logo);
        builder.setCancelable(false);

        LinearLayout container1 = mJobDetailsView.findViewById(R.id.job_detail_container_1);
        LinearLayout container2 = mJobDetailsView.findViewById(R.id.job_detail_container_2);
        LinearLayout container3 = mJobDetailsView.findViewById(R.id.job_detail_container_plateno);
        LinearLayout startJobFilesContainer = mJobDetailsView.findViewById(R.id.StartJobFilesContainer);
        LinearLayout endJobFilesContainer = mJobDetailsView.findViewById(R.id.EndJobFilesContainer);
        LinearLayout copiesContainer = mJobDetailsView.findViewById(R.id.container_no_of_copies);

        TextView mJobOdometerCurrent = mJobDetailsView.findViewById(R.id.job_details_current_odometer);
        TextView mJobOdometerStart = mJobDetailsView.findViewById(R.id.job_details_start_odometer);
        TextView mJobOdometerEnd = mJobDetailsView.findViewById(R.id.job_details_end_odometer);
        TextView mJobCopies = mJobDetailsView.findViewById(R.id.job_details_no_copies);
        TextView mJobType = mJobDetailsView.findViewById(R.id.job_detail_type);
        TextView mJobArea = mJobDetailsView.findViewById(R.id.job_details_area);
        TextView mJobSchedule = mJobDetailsView.findViewById(R.id.job_details_schedule_at);
        TextView mJobPlateNo = mJobDetailsView.findViewById(R.id.job_details_plate_no);
        TextView mJobDriverName = mJobDetailsView.findViewById(R.id.job_details_employee_name);
        TextView mJobHelpers = mJobDetailsView.findViewById(R.id.job_details_helpers_name);
        TextView mJobSupervisor = mJobDetailsView.findViewById(R.id.job_details_supervisor_name);

        //CONTAINERS
        container1.setVisibility((mJob.Is_commute()) ? View.GONE : View.VISIBLE);
        container2.setVisibility((mJob.Is_commute()) ? View.GONE : View.VISIBLE);
        container3.setVisibility((mJob.Is_commute()) ? View.GONE : View.VISIBLE);
        copiesContainer.setVisibility(mJob.getNo_of_copies() > 0 ? View.VISIBLE : View.GONE);

        //FIELDS
        mJobOdometerCurrent.setText(WolfHelper.getFormatedAmount(mJob.getCurrent_odometer()));
        mJobOdometerStart.setText(WolfHelper.getFormatedAmount(mJob.getStart_odometer()));
        mJobOdometerEnd.setText(WolfHelper.getFormatedAmount(mJob.getEnd_odometer()));
        mJobCopies.setText(String.valueOf(mJob.getNo_of_copies()));
        mJobType.setText(mJob.getTravel_type());
        mJobArea.setText(mJob.getArea());
        mJobSchedule.setText(mJob.getStart_at());
        mJobPlateNo.setText(mJob.getPlate_no());
        mJobDriverName.setText(mJob.getDriver_name());
        mJobHelpers.setText(mJob.getHelpers());
        mJobSupervisor.setText(mJob.getSupervisorname());

        //GENERATE STARTJOB FILES

        HorizontalScrollView startJobHScrollView = new HorizontalScrollView(getContext());
        startJobHScrollView.setLayoutParams( new LinearLayout.LayoutParams(  LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.MATCH_PARENT) );

        LinearLayout startJobInnerLinearLayout = new LinearLayout(getContext());

        startJobInnerLinearLayout.setPadding(5,5,5,5);
        startJobInnerLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        startJobInnerLinearLayout.setWeightSum(1f);
        startJobInnerLinearLayout.setLayoutParams( new LinearLayout.LayoutParams(  LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT ));

        startJobHScrollView.addView(startJobInnerLinearLayout);

        for(final Jobs.StartJobFiles fileItem: mJob.getStartJobFiles())
        {
            Log.d(TAG, "[load_image]" + fileItem.getFile_url());

            ImageView thumb = new ImageView(getContext());
            // The file object is stored as the tag so the click listener can build the full-image
            // URL without holding the loop variable.
            thumb.setTag(fileItem);
            thumb.setPadding(8,8,8,8);

            Picasso.get()
                    .load(WolfConstants.ImageBaseUrl(getContext()) + fileItem.getFile_url())
                    .resize(200, 200)
                    .placeholder(R.mipmap.ic_fleet)
                    .error(R.mipmap.ic_blank)
                    .centerCrop()
                    .into(thumb);

            thumb.setOnClickListener(sjthumbnail_listener);

            startJobInnerLinearLayout.addView(thumb);
        }

        startJobFilesContainer.addView(startJobHScrollView);

        //GENERATE ENDJOB FILES
        HorizontalScrollView endJobHScrollView = new HorizontalScrollView(getContext());
        endJobHScrollView.setLayoutParams( new LinearLayout.LayoutParams(  LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.MATCH_PARENT) );

        LinearLayout endJobInnerLinearLayout = new LinearLayout(getContext());

        endJobInnerLinearLayout.setPadding(5,5,5,5);
        endJobInnerLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        endJobInnerLinearLayout.setWeightSum(1f);
        endJobInnerLinearLayout.setLayoutParams( new LinearLayout.LayoutParams(  LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT ));

        endJobHScrollView.addView(endJobInnerLinearLayout);

        for(final Jobs.EndJobFiles fileItem: mJob.getEndJobFiles())
        {
            Log.d(TAG, "[load_image]" + fileItem.getFile_url());

            ImageView thumb = new ImageView(getContext());
            thumb.setTag(fileItem);
            thumb.setPadding(8,8,8,8);

            Picasso.get()
                    .load(WolfConstants.ImageBaseUrl(getContext()) + fileItem.getFile_url())
                    .resize(200, 200)
                    .placeholder(R.mipmap.ic_fleet)
                    .error(R.mipmap.ic_blank)
                    .centerCrop()
                    .into(thumb);

            thumb.setOnClickListener(ejthumbnail_listener);

            endJobInnerLinearLayout.addView(thumb);
        }

        endJobFilesContainer.addView(endJobHScrollView);

        builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlgJobDetails = builder.create();
        dlgJobDetails.show();
    }

    /**
     * Reads the end-job file from the thumbnail's tag and opens a preview of the base URL plus its
     * relative path. Files with no URL are ignored.
     */
    protected View.OnClickListener ejthumbnail_listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            Jobs.EndJobFiles fileObj = (Jobs.EndJobFiles)v.getTag();
            String filename = fileObj.getFile_url();
            if(filename!=null){
                WolfHelper.showImagePreview(getActivity(),WolfConstants.ImageBaseUrl(getContext()) + filename);
            }
        }
    };

    /**
     * Does the same as the end-job listener, but for start-job files; the two differ only in the
     * tag type they cast to.
     */
    protected View.OnClickListener sjthumbnail_listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            Jobs.StartJobFiles fileObj = (Jobs.StartJobFiles)v.getTag();
            String filename = fileObj.getFile_url();
            if(filename!=null){
                WolfHelper.showImagePreview(getActivity(),WolfConstants.ImageBaseUrl(getContext()) + filename);
            }
        }
    };

    /**
     * Serves both the start and the end flow: the title, label and name hint come from whether the
     * status is 6. A new view is inflated on every call and the shared fields are pointed at it.
     * The current photo list is then drawn into it, and a spoken prompt reminds the driver to fill
     * every field and take a selfie.
     */
    private void showOdometerModal()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View mOdometerView = LayoutInflater.from(getContext()).inflate(R.layout.odometer_modal, null);
        builder.setView(mOdometerView);
        builder.setTitle((mJob.getStatus()==6) ? "Complete your Job" : "Start your Job");
        builder.setIcon(R.drawable.fleet_logo);
        builder.setCancelable(false);

        LinearLayout container1 = mOdometerView.findViewById(R.id.job_odometer_container);
        // Commute jobs hide the odometer section; saveOdometer matches this by skipping the
        // odometer and name checks and sending "0" and "-".
        container1.setVisibility((mJob.Is_commute()) ? View.GONE : View.VISIBLE);

        mImageCollectionContainer = mOdometerView.findViewById(R.id.imageCollectionContainer);

        mTxtPreviousODOLbl = mOdometerView.findViewById(R.id.previous_odo_label);
        mTxtOdometerLabel = mOdometerView.findViewById(R.id.txt_odometer_label);
        mEtxtOdometer = mOdometerView.findViewById(R.id.etxt_odometer);
        mEtxtStartedBy = mOdometerView.findViewById(R.id.etxt_started_by);
        mEtxtJobRemarks = mOdometerView.findViewById(R.id.etxt_remarks);

        mBtnTakePhoto = mOdometerView.findViewById(R.id.btn_bottom_take_photo);
        mBtnTakePhoto.setOnClickListener(onTakePhoto_Clicked);

        mBtnSaveOdometer = mOdometerView.findViewById(R.id.btn_bottom_save);
        mBtnSaveOdometer.setOnClickListener(onSaveOdometer_Clicked);

        mBtnCancelOdometer = mOdometerView.findViewById(R.id.btn_bottom_cancel);
        // The first cancel with photos present only clears the form and photos; a cancel with no
        // photos closes the modal.
        mBtnCancelOdometer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mImageCollections.size()>0){
                    clearModalView();
                }else{
                    dlgOdometerModal.dismiss();
                }
            }
        });

        // Shows the job's current odometer as the reference value that the new reading must not
        // fall below.
        mTxtPreviousODOLbl.setText(String.valueOf(mJob.getCurrent_odometer()));
        mTxtOdometerLabel.setText( (mJob.getStatus() == 6) ? "Enter ending odometer" : "Enter starting odometer");
        mEtxtStartedBy.setHint((mJob.getStatus() == 6) ? "Ended By (Name)" : "Started By (Name)");
        dlgOdometerModal = builder.create();
        dlgOdometerModal.show();


        previewSelectedImages();

        if((mJob.getStatus() == 6)){
            mListener.onJobDetailsSpeak((WolfHelper.isTTSFilipino(getContext())) ? "Ikaw ay tapos na sa iyong trabaho, lagyan ang lahat ng hinihingi na impormasyon ng tama.  Wag kalimutan ang iyong litrato na nakangiti." : "You are now completing your job, please fill up all required fields correctly. Don't forget to take a selfie photo.");
        }else {
            mListener.onJobDetailsSpeak((WolfHelper.isTTSFilipino(getContext())) ? "Magsisimula ka na sa iyong trabaho, lagyan ang lahat ng hinihingi na impormasyon ng tama.  Wag kalimutan ang iyong litrato na nakangiti." : "You are now starting your job, please fill up all required fields correctly. Don't forget to take a selfie photo.");
        }
    }

    /**
     * Validates the form in order: odometer present, name present, odometer not below the current
     * reading (all three skipped for commute jobs), then remarks present. For example, with a
     * current reading of 1200, entering 1150 on a status 5 job stops here with "Start Odometer
     * must be greater than or equal 1200". A valid form is uploaded together with the collected
     * photos.
     */
    private void saveOdometer(){

        if(!mJob.Is_commute() && mEtxtOdometer.getText().toString().trim().length()==0){
            Toast.makeText(getActivity().getApplicationContext(), "Odometer field is required.", Toast.LENGTH_SHORT).show();
            mListener.onJobDetailsSpeak((WolfHelper.isTTSFilipino(getContext())) ? "Lagyan ng laman ang odometer dahil ito ay kailangan." : "Odometer field is required.");
            return;
        }

        if(!mJob.Is_commute() && mEtxtStartedBy.getText().toString().trim().length()==0){
            Toast.makeText(getActivity().getApplicationContext(), "Started-By field is required.", Toast.LENGTH_SHORT).show();
            return;
        }

        if(!mJob.Is_commute() && Double.parseDouble(mEtxtOdometer.getText().toString()) < mJob.getCurrent_odometer()){
            String statusName = (mJob.getStatus()==5) ? "Start" : "End";
            Toast.makeText(getActivity().getApplicationContext(), (statusName+" Odometer must be greater than or equal "+mJob.getCurrent_odometer()), Toast.LENGTH_SHORT).show();
            mListener.onJobDetailsSpeak((WolfHelper.isTTSFilipino(getContext())) ? (("Ang odometer ay kailangan na mas malaki sa "+mJob.getCurrent_odometer())) : ("Odometer must be greater than or equal "+mJob.getCurrent_odometer()));
            return;
        }

        if(mEtxtJobRemarks.getText().toString().trim().length()==0){
            Toast.makeText(getActivity().getApplicationContext(), "Notes/Remarks field is required.", Toast.LENGTH_SHORT).show();
            mListener.onJobDetailsSpeak((WolfHelper.isTTSFilipino(getContext())) ? "Mahalaga ang notes o remarks bago ito maproseso." : "Notes or Remarks field is required.");
            return;
        }

        // Status 5 posts to the starting-odometer endpoint and sets status 6 with actual_start_at.
        // Any other status posts to the ending endpoint and sets status 7 with actual_end_at.
        String odoEndpoint = (mJob.getStatus() == 5) ? "/set-starting-odometer"  : "/set-ending-odometer";
        String odoServerURL = WolfConstants.BaseUrl(getContext()) + "/api/jobs/"+mJob.getId() + odoEndpoint;

        Map<String, String> params = new HashMap<>(2);
        params.put("odometer", !mJob.Is_commute() ? mEtxtOdometer.getText().toString() : "0");
        params.put("started_by",!mJob.Is_commute() ? mEtxtStartedBy.getText().toString() : "-");
        params.put("remarks", mEtxtJobRemarks.getText().toString());
        // Sends the same value that made the end button visible; for a start upload it is sent as
        // well.
        params.put("last_destination_id", String.valueOf(WolfHelper.isLastDestination(mJob)));

        int statusParam = (mJob.getStatus()==5) ? 6 : 7;
        if(statusParam == 6){
            params.put("actual_start_at", WolfConstants.getCurrentDateTime());
        }else if(statusParam == 7) {
            params.put("actual_end_at", WolfConstants.getCurrentDateTime());
        }

        params.put("status", String.valueOf(statusParam));
        // The target URL is also put into the params because OnUploadError stores the params as
        // JSON, and the sync buttons later read "upload_url" back from it.
        params.put("upload_url", odoServerURL);

        // Set before the upload starts so that the odometer buttons refuse clicks until the upload
        // callbacks clear it.
        isSaving=true;

        // The list object is handed to the uploader, and clearModalView right after replaces the
        // field with a new list rather than emptying this one.
        new AsyncFileUploader(getContext()).uploadFile(odoServerURL, params, mImageCollections, this);
        clearModalView();

        // The action buttons are hidden immediately; the next render, after the upload callbacks
        // request a refresh, decides again what is shown.
        mBtnAddOdometer.setVisibility(View.GONE);
        mBtnEndOdometer.setVisibility(View.GONE);
        mBtnAddLocation.setVisibility(View.GONE);

        dlgOdometerModal.dismiss();
    }

    /**
     * A save needs at least one photo. Without one, the field checks in saveOdometer are not
     * reached and a spoken "No Photo was taken" follows the toast.
     */
    private View.OnClickListener onSaveOdometer_Clicked = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            if(mImageCollections.size()>0) {
                saveOdometer();
            }else{
                Toast.makeText(getContext(), "No Photo was taken", Toast.LENGTH_SHORT).show();
                mListener.onJobDetailsSpeak((WolfHelper.isTTSFilipino(getContext())) ? "Walang nakuha na litrato." : "No Photo was taken");
            }
        }
    };

    /**
     * Creates a new image file, wraps it in a FileProvider content URI, and grants read and write
     * on it to every activity that can handle the capture intent. The camera app can then write
     * the full-size image there. The result arrives in onActivityResult under
     * REQUEST_CODE_TAKE_PHOTO.
     */
    private View.OnClickListener onTakePhoto_Clicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(!getActivity().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            {
                Log.d(WolfConstants.TAG, "Camera not supported");
                Toast.makeText(getActivity().getApplicationContext(), "Camera not supported", Toast.LENGTH_LONG).show();
                return;
            }

            Log.d(WolfConstants.TAG, "Camera not supported");
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // If no camera activity resolves the intent, the tap does nothing.
                if (intent.resolveActivity(getActivity().getApplicationContext().getPackageManager()) != null)
                {
                    try {

                        mFileHandler = WolfHelper.createImageFile(getActivity().getApplicationContext());

                        fileUri = FileProvider.getUriForFile(getActivity().getApplicationContext(),
                                "com.elvevel.fleet.wolf.fileprovider",
                                mFileHandler.getImageFile());
                        Log.d(WolfConstants.TAG, "fileUri: " + fileUri);

                        List<ResolveInfo> resInfoList = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            getContext().grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);

                    }catch(IOException ex) {
                        ex.printStackTrace();
                        Toast.makeText(getActivity().getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
                    }
                    catch(Exception ex) {
                        Toast.makeText(getActivity().getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            }else {
                Toast.makeText(getActivity(), "Camera not supported", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Collects the job's destinations whose status is 6, 7 or 10, in list order. A job with no
     * destination list gives an empty list rather than null, so the callers can call size() on it.
     */
    private ArrayList<Destinations> pendingArrivedDestinations(Jobs mJob){
        if(mJob.getDestinations()!=null){
            ArrayList<Destinations> destinations = new ArrayList<>();
            for (Destinations destinationObj : mJob.getDestinations()) {
                if( (destinationObj.getStatus() == 6) || (destinationObj.getStatus() == 7) || destinationObj.getStatus() == 10 ){
                    destinations.add(destinationObj);
                }
            }
            return destinations;
        }
        return new ArrayList<>();
    }

    /**
     * For a captured photo, Save is disabled while WolfBitmapRotator processes the file on the
     * thread pool, then the rotated copy's URI is added and the preview redrawn. For a Places
     * result, OK opens the add-destination confirmation, while an error or cancel clears the
     * request type and account so the next attempt starts fresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_TAKE_PHOTO)
        {
            if (resultCode == Activity.RESULT_OK) {

                String photoPath = mFileHandler.getImagePath();

                // Disabling Save stops a submit before the rotated photo joins the list. Both
                // rotator callbacks enable it again.
                mBtnSaveOdometer.setEnabled(false);

                new WolfBitmapRotator(getActivity().getApplicationContext(), mJob, new WolfBitmapRotator.WolfBitmapRotatorListener()
                {
                    @Override
                    public void onRotateCompleted(FileImageHandler handler) {
                        resizedFileUri = FileProvider.getUriForFile(getActivity().getApplicationContext(),
                                "com.elvevel.fleet.wolf.fileprovider",
                                handler.getImageFile());

                        // The rotated file's URI is stored and the original capture is deleted, so
                        // each photo keeps one file on disk.
                        mImageCollections.add(resizedFileUri.toString());
                        mFileHandler.getImageFile().delete();

                        Log.d(WolfConstants.TAG, "[image_collections]" + mImageCollections.toString());

                        previewSelectedImages();

                        mBtnSaveOdometer.setEnabled(true);
                    }

                    // On a rotation error the photo is not added; only Save is enabled again and
                    // the error is logged.
                    @Override
                    public void onRotateError(Exception e) {
                        mBtnSaveOdometer.setEnabled(true);
                        Log.d(WolfConstants.TAG, "[Fragment_JobDetails][WolfBitmapRotator][onRotateError] " + e.toString());
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photoPath);
            }else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getContext(), "No Photo was taken!", Toast.LENGTH_SHORT).show();
                return;
            }
        }else if(requestCode == PLACE_PICKER_REQUEST) {

            Log.d(TAG, String.valueOf(requestCode) + " and resultcode"+ String.valueOf(resultCode));

            try {
                // The user has selected a place. Extract the name and address.
                if(resultCode==Activity.RESULT_OK) {
                    Place place = Autocomplete.getPlaceFromIntent(data);
                    Log.i(TAG, "Place: " + place.getName() + ", " + place.getId());
                    showAddLocationModal(place);
                }
                else if(resultCode==AutocompleteActivity.RESULT_ERROR)
                {
                    Status status = Autocomplete.getStatusFromIntent(data);
                    selectedRequestType = -1;
                    mSelectedVPNAccount = null;
                    Toast.makeText(getActivity().getApplicationContext(), status.getStatusMessage(), Toast.LENGTH_SHORT).show();
                    Log.d(TAG, status.getStatusMessage());

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    selectedRequestType = -1;
                    mSelectedVPNAccount = null;
                }
            }
            catch(Exception e){
                Toast.makeText(getContext(), "[ERROR ON GOOGLE MAP PICKER]"+e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Asks the driver to confirm the picked place. On Submit it builds the add-destination JSON
     * with address, coordinates, place id and request type, and posts it to the job's
     * destination/add endpoint. The place address also serves as the name unless an account was
     * chosen, in which case the account's name and code are sent instead.
     */
    private void showAddLocationModal(final Place place)
    {
        // Read once here; the Submit handler uses this local value.
        LatLng latLng = place.getLatLng();
        Log.d(TAG, "Place name: " + place.getName());
        Log.d(TAG, "Place address: " + place.getAddress());
        Log.d(TAG, "Place lat: " + latLng.latitude);
        Log.d(TAG, "Place lng: " + latLng.longitude);
        Log.d(TAG, "Place LatLng: " + latLng.toString());

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(place.getAddress());
        builder.setMessage("Do you want to add "+place.getAddress().toString()+" as new destination?");

        builder.setCancelable(false);
        builder.setIcon(R.drawable.fleet_logo);
        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try {
                    String name = place.getAddress().toString();
                    String address = place.getAddress().toString();
                    double lat = latLng.latitude;
                    double lng = latLng.longitude;
                    String placeId = place.getId().toString();

                    JSONObject params = new JSONObject();
                    params.put("drop_off_address", address);
                    params.put("drop_off_lat", lat);
                    params.put("drop_off_lng", lng);
                    params.put("drop_off_place_id", placeId);
                    params.put("request_type", selectedRequestType);

                    // The account branch applies only to request types 1 to 4, because only those
                    // go through openVPNAccountsDialog before the place search.
                    if(mSelectedVPNAccount!=null)
                    {
                        params.put("name",mSelectedVPNAccount.getAccountName());
                        params.put("account_code",mSelectedVPNAccount.getAccountCode());
                    }else{
                        params.put("name", name);
                    }


                    String serverURL = WolfConstants.BaseUrl(getContext()) + "/api/jobs/" + mJob.getId() + "/destination/add";
                    Log.d(TAG, "Add location URL: " + serverURL);
                    Log.d(TAG, params.toString());
                    addLocationRequest(params, serverURL );


                }catch (JSONException ex){
                    ex.printStackTrace();
                    Toast.makeText(getContext(), ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dlgAddLocation = builder.create();
        dlgAddLocation.show();

    }

    /**
     * Forwards the URI to the host only while attached; mListener is null after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Fails fast with a RuntimeException when the host context does not implement the listener,
     * because the rest of the fragment calls it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Posts the JSON and shows a progress dialog from request start until either outcome. A reply
     * whose "status" is 200 counts as success: request type 8 (a meal, per its toast) triggers an
     * immediate job refresh, while other types only show the change-request message. The request
     * type and account are cleared in both outcomes.
     */
    private void addLocationRequest(JSONObject params, String serverURL){

        new WolfHTTPHelper(getContext()).postJSON(serverURL, params, new WolfHTTPHelper.WolfHTTPHelperListener() {
            // The progress dialog lives in the listener instance, so each request dismisses its
            // own dialog.
            ProgressDialog mProgDlg;
            @Override
            public void onRequestStarted() {
                mProgDlg = ProgressDialog.show(getContext(), "", "saving, please wait...");
            }

            @Override
            public void onRequestCompleted(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.getInt("status") == 200) {
                        if(selectedRequestType == 8)
                        {
                            Toast.makeText(getContext(), "Meal destination successfully added.", Toast.LENGTH_SHORT).show();
                            mListener.onJobDetailsRequestUpdate();
                        }else {
                            Toast.makeText(getContext(), WolfConstants.MESSAGES.CHANGE_LOCATION_REQUEST, Toast.LENGTH_SHORT).show();
                        }
                        WolfHelper.vibratePhone(getContext(), 2000);
                        WolfHelper.playNotificationSound(getContext());
                    }

                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                }
                selectedRequestType = -1;
                mSelectedVPNAccount = null;
                mProgDlg.dismiss();
            }

            @Override
            public void onRequestException(Exception e) {
                String errStr;

                selectedRequestType = -1;
                mSelectedVPNAccount = null;
                // When a start-odometer sync is still pending on the device, that message is shown
                // instead of the server error.
                boolean hasPendingJob = (WolfHelper.getPendingJobSync(getContext(), mJob, 6) != null && WolfHelper.getPendingJobImagesSync(getContext(), mJob, 6) != null);
                if(hasPendingJob){
                    errStr = "Unable to submit request, you have pending sync in your device.";
                    Toast.makeText(getContext(), errStr, Toast.LENGTH_SHORT).show();
                }else{
                    errStr = WolfHelper.getErrorResponseMessage(getContext(), e.getMessage());
                    Toast.makeText(getContext(), errStr, Toast.LENGTH_SHORT).show();
                }
                WolfHelper.vibratePhone(getContext(), 5000);
                mProgDlg.setMessage(e.toString());
                mProgDlg.dismiss();
            }
        });
    }

    /**
     * Confirms the cancellation with a dialog, then sends a PUT to the job's destination cancel
     * URL. Any completed response shows a "being processed" toast and requests a job refresh; the
     * response body is not read.
     */
    @Override
    public void onCancelDestination(View mButton, final Destinations destinationObj)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle("Cancel "+destinationObj.getName()+"?");
        builder.setIcon(R.drawable.fleet_logo);
        builder.setMessage("Do you want to cancel " + destinationObj.getDrop_off_address() + " in your destination list?");
        builder.setCancelable(false);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String serverURL = WolfConstants.BaseUrl(getContext()) + "/api/jobs/"+mJob.getId()+"/destination/"+(destinationObj.getId())+"/cancel";

                //ADD CANCEL REQUEST HERE
                Log.d(TAG, "onRequestCompleted URL: " + serverURL);
                new WolfHTTPHelper(getContext()).putJSON(serverURL, new WolfHTTPHelper.WolfHTTPHelperListener() {
                    ProgressDialog mProgDlg;
                    @Override
                    public void onRequestStarted() {
                        mProgDlg = ProgressDialog.show(getContext(), "", "saving, please wait...");
                    }

                    @Override
                    public void onRequestCompleted(String response) {
                        Toast.makeText(getContext(), "Please wait while your request to cancel "+destinationObj.getName()+" is being processed.", Toast.LENGTH_SHORT).show();
                        mProgDlg.dismiss();
                        mListener.onJobDetailsRequestUpdate();
                    }

                    @Override
                    public void onRequestException(Exception e) {
                        mProgDlg.setMessage(e.toString());
                        mProgDlg.dismiss();
                        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dlgCancelDestination = builder.create();
        dlgCancelDestination.show();

        mListener.onJobDetailsSpeak((WolfHelper.isTTSFilipino(getContext())) ? "Kakanselahin mo na ang iyong trabaho sa destinasyon na ito." : "You are cancelling your job in this destination.");
    }

    /**
     * Replays a stored add-photo upload for one destination, sending the stored upload_url with
     * the stored images. Success removes both stored keys and refreshes. Failure keeps them,
     * enables the row's sync button again and refreshes, so the driver can retry. The listener
     * here is local, so the job odometer keys handled by onUploadCompleted are not touched.
     */
    @Override
    public void onSyncDestinationPhoto(View view, final Destinations destination, final Button btnSync) {
        // Does nothing when no add-photo data is stored for this destination.
        if (WolfHelper.getPendingDestinationAddPhotoSync(getContext(), destination) != null) {
            String destinationSyncData = WolfHelper.getPendingDestinationAddPhotoSync(getContext(), destination);
            ArrayList<String> destinationImageSyncData = WolfHelper.getPendingDestinationAddPhotoImagesSync(getContext(), destination);

            Log.d(TAG, "[syncAddPhoto]" + destination.getName());
            try {
                JSONObject jobObj = new JSONObject(destinationSyncData);
                Map<String, String> params = new HashMap<>(2);
                params.put("add_new_photo", "n/a");
                params.put("upload_url", jobObj.getString("upload_url"));


                new AsyncFileUploader(getContext()).uploadFile(jobObj.getString("upload_url"), params,
                        destinationImageSyncData,
                        new AsyncFileUploader.AsyncFileUploaderListener() {
                            @Override
                            public void onStartUpload() {
                                isSaving = true;
                                progressdialog = new ProgressDialog(getContext());
                                progressdialog.setMessage("Saving please wait, Don't close your app...");
                                progressdialog.show();
                                progressdialog.setCancelable(false);
                            }

                            @Override
                            public void onUploadCompleted(Map uploadedParams) {
                                isSaving = false;
                                progressdialog.setMessage(WolfConstants.MESSAGES.DESTINATION_SYNC_SUCCESS);
                                progressdialog.dismiss();
                                Toast.makeText(getContext(), WolfConstants.MESSAGES.DESTINATION_SYNC_SUCCESS, Toast.LENGTH_SHORT).show();
                                try {
                                    SharedPreferences.Editor prefEditor = getContext().getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE).edit();
                                    prefEditor.remove(WolfHelper.getKeyDestinationAddPhoto(destination));
                                    prefEditor.remove(WolfHelper.getKeyDestinationAddPhoto_Images(destination));
                                    prefEditor.apply();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                mListener.onJobDetailsRequestUpdate();
                            }

                            @Override
                            public void OnUploadError(Exception ex, Map params, ArrayList<String> fileArray) {
                                isSaving = false;
                                progressdialog.setMessage(WolfHelper.getErrorResponseMessage(getContext(), ex.getMessage()));
                                progressdialog.dismiss();
                                Toast.makeText(getContext(), WolfHelper.getErrorResponseMessage(getContext(), ex.getMessage()), Toast.LENGTH_LONG).show();
                                btnSync.setEnabled(true);
                                mListener.onJobDetailsRequestUpdate();
                            }
                        }
                );
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Replays a stored arrival without files, sending the arrival time, job code and URL. lat and
     * lon are sent only when they were stored. Success removes the single auto-arrive key.
     */
    @Override
    public void onSyncDestinationArrive(View view, final Destinations destination, final Button btnSync) {
        if (WolfHelper.getPendingAutoArriveSync(getContext(), destination) != null) {
            String destinationSyncData = WolfHelper.getPendingAutoArriveSync(getContext(), destination);

            Log.d(TAG, "[SyncArrive]" + destination.getName());
            try {
                JSONObject jobObj = new JSONObject(destinationSyncData);
                Map<String, String> params = new HashMap<>(2);
                params.put("actual_end_at", jobObj.getString("actual_end_at"));
                params.put("job_code", jobObj.getString("job_code"));
                params.put("upload_url", jobObj.getString("upload_url"));

                if(jobObj.has("lat")){
                    params.put("lat", jobObj.getString("lat"));
                }

                if(jobObj.has("lon")){
                    params.put("lon", jobObj.getString("lon"));
                }

                new AsyncFileUploader(getContext()).uploadFile(jobObj.getString("upload_url"), params,
                        new ArrayList<String>(),
                        new AsyncFileUploader.AsyncFileUploaderListener() {
                            @Override
                            public void onStartUpload() {
                                isSaving = true;
                                progressdialog = new ProgressDialog(getContext());
                                progressdialog.setMessage("Saving please wait, Don't close your app...");
                                progressdialog.show();
                                progressdialog.setCancelable(false);
                            }

                            @Override
                            public void onUploadCompleted(Map uploadedParams) {
                                isSaving = false;
                                progressdialog.setMessage(WolfConstants.MESSAGES.DESTINATION_SYNC_SUCCESS);
                                progressdialog.dismiss();
                                Toast.makeText(getContext(), WolfConstants.MESSAGES.DESTINATION_SYNC_SUCCESS, Toast.LENGTH_SHORT).show();
                                try {
                                    SharedPreferences.Editor prefEditor = getContext().getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE).edit();
                                    prefEditor.remove(WolfHelper.getKeyAutoArrive(destination));
                                    prefEditor.apply();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                mListener.onJobDetailsRequestUpdate();
                            }

                            @Override
                            public void OnUploadError(Exception ex, Map params, ArrayList<String> fileArray) {
                                isSaving = false;
                                progressdialog.setMessage(WolfHelper.getErrorResponseMessage(getContext(), ex.getMessage()));
                                progressdialog.dismiss();
                                Toast.makeText(getContext(), WolfHelper.getErrorResponseMessage(getContext(), ex.getMessage()), Toast.LENGTH_LONG).show();
                                btnSync.setEnabled(true);
                                mListener.onJobDetailsRequestUpdate();
                            }
                        }
                );
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Replays a stored departure without files, sending the departure time, job code and URL.
     * Success removes the auto-depart key; failure keeps it for a retry.
     */
    @Override
    public void onSyncDestinationDepart(View view, final Destinations destination, final Button btnSync){
        if (WolfHelper.getPendingAutoDepartSync(getContext(), destination) != null) {
            String destinationSyncData = WolfHelper.getPendingAutoDepartSync(getContext(), destination);

            Log.d(TAG, "[SyncDepart]" + destination.getName());
            try {
                JSONObject jobObj = new JSONObject(destinationSyncData);
                Map<String, String> params = new HashMap<>(2);
                params.put("actual_departure", jobObj.getString("actual_departure"));
                params.put("job_code", jobObj.getString("job_code"));
                params.put("upload_url", jobObj.getString("upload_url"));

                new AsyncFileUploader(getContext()).uploadFile(jobObj.getString("upload_url"), params,
                        new ArrayList<String>(),
                        new AsyncFileUploader.AsyncFileUploaderListener() {
                            @Override
                            public void onStartUpload() {
                                isSaving = true;
                                progressdialog = new ProgressDialog(getContext());
                                progressdialog.setMessage("Saving please wait, Don't close your app...");
                                progressdialog.show();
                                progressdialog.setCancelable(false);
                            }

                            @Override
                            public void onUploadCompleted(Map uploadedParams) {
                                isSaving = false;
                                progressdialog.setMessage(WolfConstants.MESSAGES.DESTINATION_SYNC_SUCCESS);
                                progressdialog.dismiss();
                                Toast.makeText(getContext(), WolfConstants.MESSAGES.DESTINATION_SYNC_SUCCESS, Toast.LENGTH_SHORT).show();
                                try {
                                    SharedPreferences.Editor prefEditor = getContext().getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE).edit();
                                    prefEditor.remove(WolfHelper.getKeyAutoDepart(destination));
                                    prefEditor.apply();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                mListener.onJobDetailsRequestUpdate();
                            }

                            @Override
                            public void OnUploadError(Exception ex, Map params, ArrayList<String> fileArray) {
                                isSaving = false;
                                progressdialog.setMessage(WolfHelper.getErrorResponseMessage(getContext(), ex.getMessage()));
                                progressdialog.dismiss();
                                Toast.makeText(getContext(), WolfHelper.getErrorResponseMessage(getContext(), ex.getMessage()), Toast.LENGTH_LONG).show();
                                btnSync.setEnabled(true);
                                mListener.onJobDetailsRequestUpdate();
                            }
                        }
                );
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Replays stored destination details, sending odometer, remarks and type id with the stored
     * images. Success removes both the data key and the images key, and failure leaves both in
     * place.
     */
    @Override
    public void onSyncDestinationDetails(View view, final Destinations destination, final Button btnSync) {

        if (WolfHelper.getPendingDestinationDetailsSync(getContext(), destination) != null) {
            String destinationSyncData = WolfHelper.getPendingDestinationDetailsSync(getContext(), destination);
            ArrayList<String> destinationImageSyncData = WolfHelper.getPendingDestinationDetailsImagesSync(getContext(), destination);

            Log.d(TAG, "[syncDestination]" + destination.getName());
            try {
                JSONObject jobObj = new JSONObject(destinationSyncData);
                Map<String, String> params = new HashMap<>(2);
                params.put("odometer", jobObj.getString("odometer"));
                params.put("remarks", jobObj.getString("remarks"));
                params.put("type_id", jobObj.getString("type_id"));
                params.put("upload_url", jobObj.getString("upload_url"));


                new AsyncFileUploader(getContext()).uploadFile(jobObj.getString("upload_url"), params,
                        destinationImageSyncData,
                        new AsyncFileUploader.AsyncFileUploaderListener() {
                            @Override
                            public void onStartUpload() {
                                isSaving = true;
                                progressdialog = new ProgressDialog(getContext());
                                progressdialog.setMessage("Saving please wait, Don't close your app...");
                                progressdialog.show();
                                progressdialog.setCancelable(false);
                            }

                            @Override
                            public void onUploadCompleted(Map uploadedParams) {
                                isSaving = false;
                                progressdialog.setMessage(WolfConstants.MESSAGES.DESTINATION_SYNC_SUCCESS);
                                progressdialog.dismiss();
                                Toast.makeText(getContext(), WolfConstants.MESSAGES.DESTINATION_SYNC_SUCCESS, Toast.LENGTH_SHORT).show();
                                try {
                                    SharedPreferences.Editor prefEditor = getContext().getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE).edit();
                                    prefEditor.remove(WolfHelper.getKeyDestinationDetails(destination));
                                    prefEditor.remove(WolfHelper.getKeyDestinationDetails_Images(destination));
                                    prefEditor.apply();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                mListener.onJobDetailsRequestUpdate();
                            }

                            @Override
                            public void OnUploadError(Exception ex, Map params, ArrayList<String> fileArray) {
                                isSaving = false;
                                progressdialog.setMessage(WolfHelper.getErrorResponseMessage(getContext(), ex.getMessage()));
                                progressdialog.dismiss();
                                Toast.makeText(getContext(), WolfHelper.getErrorResponseMessage(getContext(), ex.getMessage()), Toast.LENGTH_LONG).show();
                                btnSync.setEnabled(true);
                                mListener.onJobDetailsRequestUpdate();
                            }
                        }
                );
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the photo strip of the open odometer modal from mImageCollections. Each URI is
     * decoded to a bitmap, scaled to 150 by 150 without keeping the aspect ratio, and given a
     * long-press delete handler. A URI that fails to load is logged and left out.
     */
    private void previewSelectedImages(){

        if(mImageCollections == null && mImageCollections.size() == 0){
            return;
        }

        // Clearing the container first keeps repeated calls from stacking a second strip under the
        // first.
        mImageCollectionContainer.removeAllViews();

        HorizontalScrollView hScrollView = new HorizontalScrollView(getContext());
        hScrollView.setLayoutParams( new LinearLayout.LayoutParams(  LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.MATCH_PARENT) );


        LinearLayout innerLinearLayout = new LinearLayout(getContext());

        innerLinearLayout.setPadding(5,5,5,5);
        innerLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        innerLinearLayout.setWeightSum(1f);
        innerLinearLayout.setLayoutParams( new LinearLayout.LayoutParams(  LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT ));

        hScrollView.addView(innerLinearLayout);

        for(String fileItem: mImageCollections)
        {
            Log.d(TAG, "[load_image]" + fileItem);
            ImageView thumb = new ImageView(getContext());
            thumb.setTag(fileItem);
            thumb.setPadding(8,8,8,8);
            try {
                Uri uriItem = Uri.parse(fileItem);
                Bitmap bitmapItem = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uriItem);
                int width = 150;
                int height = 150;
                bitmapItem = Bitmap.createScaledBitmap(bitmapItem, width, height, true);
                thumb.setImageBitmap(bitmapItem);
                thumb.setOnLongClickListener(OnPreviewImageDelete);
                innerLinearLayout.addView(thumb);
            }
            catch (IOException ex)
            {
                Log.d(TAG, "[previewSelectedImages][error]" + ex.toString());
                ex.printStackTrace();
            }

        }

        mImageCollectionContainer.addView(hScrollView);

        // The take-photo button hides at five photos and comes back after a delete brings the
        // count below five.
        if(mImageCollections.size() >=5) {
            mBtnTakePhoto.setVisibility(View.GONE);
        }else{
            mBtnTakePhoto.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gives the list a fixed height equal to the sum of its rows, each measured unconstrained,
     * plus 250 pixels plus one divider between each pair of rows. With three rows of 120 and a
     * divider of 2, the height is 360 + 250 + 4 = 614.
     */
    private void setListViewHeightBasedOnChildren(ListView listView)
    {

        if (mListAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < mListAdapter.getCount(); i++) {
            // Every row is built through the adapter and measured, so the cost grows with the
            // number of destinations on each render.
            View listItem = mListAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        totalHeight += 250;
        params.height = totalHeight + (listView.getDividerHeight() * (mListAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * The thumbnail's tag holds its URI string. Confirming removes the first matching entry from
     * the list and redraws the strip.
     */
    protected View.OnLongClickListener OnPreviewImageDelete = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v) {
            final String imagePath = (String) v.getTag();
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setIcon(R.drawable.fleet_logo);
            builder.setTitle("Delete Photo");
            builder.setMessage("Do you really want to delete this selected photo?");
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }).setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    for(int i=0; i<mImageCollections.size(); i++){
                        String currentImagePath = mImageCollections.get(i);
                        if(currentImagePath==imagePath){
                            mImageCollections.remove(i);
                            break;
                        }
                    }
                    previewSelectedImages();
                }
            });
            dlgPreviewImageDelete = builder.create();
            dlgPreviewImageDelete.show();
            return false;
        }
    };

    /**
     * Rebuilds the start upload from the stored status 6 entry. This fragment is the listener, so
     * a success clears that entry and a 503 failure leaves the stored data as it is. The button
     * stays disabled until a callback enables it again.
     */
    private  View.OnClickListener onBtnSyncClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String jobSyncData = WolfHelper.getPendingJobSync(getContext(), mJob, 6);
            ArrayList<String> jobImageSyncData = WolfHelper.getPendingJobImagesSync(getContext(), mJob, 6);

            Log.d(TAG, "[syncJob]"+"[pending_completion_of_job]");

            try {
                JSONObject jobObj = new JSONObject(jobSyncData);
                Map<String, String> params = new HashMap<>(2);
                params.put("odometer", jobObj.getString("odometer"));
                params.put("started_by",jobObj.getString("started_by"));
                params.put("remarks", jobObj.getString("remarks"));
                params.put("actual_start_at", jobObj.getString("actual_start_at"));
                params.put("status", String.valueOf(6));
                params.put("upload_url", jobObj.getString("upload_url"));

                mBtnSyncJob.setEnabled(false);

                new AsyncFileUploader(getContext()).uploadFile(jobObj.getString("upload_url"), params,
                        jobImageSyncData,
                        Fragment_JobDetails.this);

            } catch (JSONException ex) {
                Log.d(TAG, "[syncJob]"+"[pending_arrival_of_job][error]" + ex.toString());
                ex.printStackTrace();
            }

        }
    };

    /**
     * Rebuilds the end upload from the stored status 7 entry, including the stored
     * last_destination_id, and sends it the same way as the start sync.
     */
    private  View.OnClickListener onBtnSyncJobCompleteClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String jobSyncData = WolfHelper.getPendingJobSync(getContext(), mJob, 7);
            ArrayList<String> jobImageSyncData = WolfHelper.getPendingJobImagesSync(getContext(), mJob, 7);

            Log.d(TAG, "[syncJob]"+"[pending_completion_of_job]");

            try {
                JSONObject jobObj = new JSONObject(jobSyncData);
                Map<String, String> params = new HashMap<>(2);
                params.put("odometer", jobObj.getString("odometer"));
                params.put("started_by",jobObj.getString("started_by"));
                params.put("remarks", jobObj.getString("remarks"));
                params.put("actual_end_at", jobObj.getString("actual_end_at"));
                params.put("status", String.valueOf(7));
                params.put("upload_url", jobObj.getString("upload_url"));
                params.put("last_destination_id", jobObj.getString("last_destination_id"));

                mBtnSyncJobComplete.setEnabled(false);

                new AsyncFileUploader(getContext()).uploadFile(jobObj.getString("upload_url"), params,
                        jobImageSyncData,
                        Fragment_JobDetails.this);

            } catch (JSONException ex) {
                Log.d(TAG, "[syncJob]"+"[pending_completion_of_job][error]" + ex.toString());
                ex.printStackTrace();
            }

        }
    };

    /**
     * Only records which office the tapped radio button carries; the request is sent when Add is
     * tapped.
     */
    private View.OnClickListener onOfficeClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectedOffice = (VibalOffice) v.getTag();
        }
    };

    /**
     * Requires a selected office. It then sends the office's address and coordinates, parsed from
     * strings to doubles, together with the current request type and the office name through
     * addLocationRequest, and closes the office dialog.
     */
    private View.OnClickListener onAddOfficeClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (selectedOffice == null) {
                    dlgOffices.dismiss();
                    Toast.makeText(getContext(), "No Selected Office", Toast.LENGTH_SHORT).show();
                    return;
                }

                String name = selectedOffice.getName();
                String address = selectedOffice.getDrop_off_address();
                double lat = Double.parseDouble(selectedOffice.getDrop_off_lat());
                double lng = Double.parseDouble(selectedOffice.getDrop_off_lng());
                String placeId = selectedOffice.getDrop_off_place_id();

                JSONObject params = new JSONObject();
                params.put("drop_off_address", address);
                params.put("drop_off_lat", lat);
                params.put("drop_off_lng", lng);
                params.put("drop_off_place_id", placeId);
                params.put("request_type", selectedRequestType);
                params.put("name", name);

                String serverURL = WolfConstants.BaseUrl(getContext()) + "/api/jobs/" + mJob.getId() + "/destination/add";
                Log.d(TAG, "Add location URL: " + serverURL);
                Log.d(TAG, params.toString());
                addLocationRequest(params, serverURL);
                dlgOffices.dismiss();
            } catch (JSONException ex) {
                ex.printStackTrace();
                dlgOffices.dismiss();
                Toast.makeText(getContext(), ex.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Fetches the office list with a GET on the thread pool. The dialog opens only after the reply
     * has been parsed.
     */
    private void fetchVibalOffices() {
        String serverURL = WolfConstants.BaseUrl(getContext()) + "/api/app/offices";
        Log.d(TAG, "Office-Url -> " + serverURL);

        new WolfHttpGet(getContext(), new WolfHttpGet.WolfHttPGetListener() {
            @Override
            public void onRequestStarted() {

            }

            @Override
            public void onRequestCompleted(String result) {
                ArrayList<VibalOffice> offices = VibalOfficeParser.parseOffices(result);
                openVibalOfficesDialog(offices);
            }

            @Override
            public void onRequestException(Exception e) {

            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serverURL);
    }

    /**
     * Adds one radio button per office, with the office object as its tag, to the group in a
     * freshly inflated layout. The earlier selection is cleared so that Add cannot reuse an office
     * from a previous dialog.
     */
    private void openVibalOfficesDialog(ArrayList<VibalOffice> offices) {
        selectedOffice=null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle("Select Acme Office");
        builder.setIcon(R.drawable.fleet_logo);
        builder.setCancelable(false);


        View mView = LayoutInflater.from(getContext()).inflate(R.layout.offices_dialog, null);
        builder.setView(mView);

        Button btnAdd = mView.findViewById(R.id.office_btn_add);
        Button btnCancel = mView.findViewById(R.id.office_btn_cancel);

        btnAdd.setOnClickListener(onAddOfficeClicked);
        RadioGroup radioGroup = mView.findViewById(R.id.office_rdo_group);
        for (VibalOffice office: offices){
            RadioButton rdo = new RadioButton(getContext());
            rdo.setText(office.getName());
            rdo.setPadding(0,30,0,30);
            rdo.setTag(office);
            rdo.setOnClickListener(onOfficeClicked);
            radioGroup.addView(rdo);
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgOffices.dismiss();
            }
        });

        dlgOffices = builder.create();
        dlgOffices.show();

    }

    /**
     * Opens a searchable account list with a new adapter. Each text change searches again, and
     * clearing the box empties the list and the selection. Tapping an account stores it, starts
     * the Places search and closes this dialog, so the account and place are joined in
     * showAddLocationModal.
     */
    private void openVPNAccountsDialog()
    {
        mSelectedVPNAccount = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle("Search VPN Clients");
        builder.setIcon(R.drawable.fleet_logo);
        builder.setCancelable(false);


        View mView = LayoutInflater.from(getContext()).inflate(R.layout.search_vpn_dialog, null);
        SearchView searchView = mView.findViewById(R.id.search_vpn);
        ListView listViewAccounts = mView.findViewById(R.id.listview_vpn);
        mAccountAdapter = new VPNAccountsAdapter(getContext());

        listViewAccounts.setAdapter(mAccountAdapter);

        builder.setView(mView);
        searchView.setQueryHint("Client Name / Account Code here...");
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                fetchVPNClients(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                if (TextUtils.isEmpty(newText)) {
                    mVPNQuery = null;
                    ArrayList<VPNAccounts> accounts = new ArrayList<>();
                    mAccountAdapter.updateAccounts(accounts);
                    mSelectedVPNAccount = null;
                } else {
                    fetchVPNClients(newText);
                }
                return false;
            }
        });

        listViewAccounts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectedVPNAccount = (VPNAccounts)parent.getItemAtPosition(position);
                openGooglePlaceSearch();
                dlgVPNAccounts.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSelectedVPNAccount = null;
                dlgVPNAccounts.dismiss();
            }
        });

        dlgVPNAccounts = builder.create();
        dlgVPNAccounts.show();
    }

    /**
     * Searches accounts for the job's driver, with at most 75 results per request. The query is
     * URL-encoded as UTF-8; for example, "St. Mary" becomes "St.+Mary". Only the reply to the
     * latest query fills the list.
     */
    private void fetchVPNClients(String query) {
        mVPNQuery = query;

        String serverURL = WolfConstants.BaseUrl(getContext()) + "/api/vpn-accounts?pageSize=75&driver_id="+ WolfHelper.getJobDriverID(getContext())+"&searchText=";
        String encodedString = "";
        try {
            encodedString = URLEncoder.encode(query,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // The fallback only replaces spaces with %20; it runs only if UTF-8 is unsupported.
            encodedString = query.replaceAll(" ", "%20");
        }

        String finalURL = serverURL + encodedString;

        Log.d(TAG, "Search VPN url --> " + finalURL);
        new WolfHttpGet(getContext(), new WolfHttpGet.WolfHttPGetListener() {
            @Override
            public void onRequestStarted() {

            }

            @Override
            public void onRequestCompleted(String result) {
                // Searches run at the same time, one per keystroke, so a reply for any query other
                // than the latest is ignored. This keeps a slow early reply from replacing newer
                // results.
                if (!query.equals(mVPNQuery)) return;
                VPNAccountParser parser = new VPNAccountParser();
                ArrayList<VPNAccounts> accounts = parser.parseVPNAccounts(result);
                mAccountAdapter.updateAccounts(accounts);
            }

            @Override
            public void onRequestException(Exception e) {
                mSelectedVPNAccount = null;
                Log.d(TAG, "fetchVPNClients error --> " + e.getMessage());
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, finalURL);

    }

    /**
     * Shared by the odometer save and both job sync buttons: it marks a save as running and shows
     * a progress dialog that cannot be cancelled.
     */
    @Override
    public void onStartUpload()
    {
        isSaving = true;
        progressdialog = new ProgressDialog(getContext());
        progressdialog.setMessage("Saving please wait, Don't close your app...");
        progressdialog.show();
        progressdialog.setCancelable(false);

    }

    /**
     * Copies the uploaded params into JSON to read their "status". It then removes the stored
     * odometer data and images for this job and status, enables both sync buttons again and
     * requests a refresh. A successful end upload carries status "7", so it clears the status 7
     * keys that renderDetails checks for the end sync button.
     */
    @Override
    public void onUploadCompleted(Map params)
    {
        isSaving = false;
        progressdialog.setMessage(WolfConstants.MESSAGES.JOB_SYNC_SUCCESS);
        progressdialog.dismiss();
        Toast.makeText(getContext(), WolfConstants.MESSAGES.JOB_SYNC_SUCCESS, Toast.LENGTH_SHORT).show();

        try {
            JSONObject mJobJSON = new JSONObject();
                // The param map is raw, so each key and value is cast to String while it is
                // copied.
                Iterator it = params.keySet().iterator();
                while(it.hasNext()){
                    String key = (String)it.next();
                    String value = (String) params.get(key);
                    mJobJSON.put(key, value);
                }

            Log.d(TAG, "JSONParams -> " + mJobJSON.toString());
            int status = Integer.parseInt(mJobJSON.getString("status"));
            SharedPreferences.Editor prefEditor = getContext().getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE).edit();
            prefEditor.remove(WolfHelper.getKeyODO(mJob, status));
            prefEditor.remove(WolfHelper.getKeyODO_Images(mJob, status));
            prefEditor.apply();
        }catch (Exception ex){
            ex.printStackTrace();
            Toast.makeText(getContext(),ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

        if(mBtnSyncJob!=null){
            mBtnSyncJob.setEnabled(true);
        }

        if(mBtnSyncJobComplete!=null){
            mBtnSyncJobComplete.setEnabled(true);
        }

        mListener.onJobDetailsRequestUpdate();
    }

    /**
     * Stores the failed upload for a later manual sync only when the error status is 503 and
     * nothing is stored yet for that status; an existing entry is left as it is. The full params,
     * including upload_url, become the stored JSON, and the file list becomes a string set. For
     * example, a start upload failing with 503 is stored under status 6, and the start sync button
     * appears on the next render.
     */
    @Override
    public void OnUploadError(Exception ex, Map params, ArrayList<String> fileArray)
    {
        isSaving = false;
        progressdialog.setMessage(WolfHelper.getErrorResponseMessage(getContext(), ex.getMessage()));
        progressdialog.dismiss();
        Toast.makeText(getContext(), WolfHelper.getErrorResponseMessage(getContext(), ex.getMessage()), Toast.LENGTH_LONG).show();
        try {
            JSONObject mJobJSON = new JSONObject();
            Iterator it = params.keySet().iterator();
            while(it.hasNext()){
                String key = (String)it.next();
                String value = (String) params.get(key);
                mJobJSON.put(key, value);
            }

            Log.d(TAG, "JSONParams -> " + mJobJSON.toString());

            int status = Integer.parseInt(mJobJSON.getString("status"));

            if(
                    ( (WolfHelper.getErrorResponseStatus(getContext(), ex.getMessage()) == 503) ) &&
                    ( (WolfHelper.getPendingJobSync(getContext(), mJob, status) == null) && (WolfHelper.getPendingJobImagesSync(getContext(), mJob, status) == null)  )
                )
            {
                SharedPreferences.Editor prefEditor = getContext().getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE).edit();
                String keyData = WolfHelper.getKeyODO(mJob, status);
                String keyImages = WolfHelper.getKeyODO_Images(mJob, status);
                Set<String> fileArraySet = new HashSet<>();
                // A HashSet drops duplicate URIs and does not keep the photo order.
                fileArraySet.addAll(fileArray);
                prefEditor.putStringSet(keyImages, fileArraySet);
                prefEditor.putString(keyData, mJobJSON.toString());
                prefEditor.apply();

            }

        }catch (JSONException ex2){
            ex2.printStackTrace();
        }catch (Exception ex2){
            ex2.printStackTrace();
        }

        // The sync buttons are enabled again and a refresh is requested whether or not the failure
        // was stored.
        if(mBtnSyncJob!=null){
            mBtnSyncJob.setEnabled(true);
        }

        if(mBtnSyncJobComplete!=null){
            mBtnSyncJobComplete.setEnabled(true);
        }

        mListener.onJobDetailsRequestUpdate();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
        /**
         * Receives the prompt text chosen here between the Filipino and English wording.
         */
        void onJobDetailsSpeak(String text);
        /**
         * Requested after pull-to-refresh, uploads, destination cancellations and meal additions.
         */
        void onJobDetailsRequestUpdate();
        /**
         * Called only for taps that pass the eligibility checks in onRoutes_clicked.
         */
        void onViewDestinationDetails(Destinations destination);
        void onRequestLocationUpdate();
        void onGPSToggle();
    }
}
