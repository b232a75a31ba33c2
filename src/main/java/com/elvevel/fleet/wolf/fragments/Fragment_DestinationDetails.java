package com.elvevel.fleet.wolf.fragments;

import android.Manifest;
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
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;
import com.elvevel.fleet.wolf.R;
import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.helper.AsyncFileUploader;
import com.elvevel.fleet.wolf.helper.WolfBitmapRotator;
import com.elvevel.fleet.wolf.helper.WolfHelper;
import com.elvevel.fleet.wolf.models.DestinationFileUploads;
import com.elvevel.fleet.wolf.models.Destinations;
import com.elvevel.fleet.wolf.models.FileImageHandler;
import com.elvevel.fleet.wolf.models.Jobs;
import com.elvevel.fleet.wolf.views.CustomArriveButton;
import com.elvevel.fleet.wolf.views.CustomDepartButton;
import com.elvevel.fleet.wolf.views.CustomDestinationPathImageView;
import com.elvevel.fleet.wolf.views.CustomDistanceTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing AsyncFileUploaderListener lets the details and add-photo uploads report back
 * through onStartUpload, onUploadCompleted and OnUploadError below. The arrive and depart requests
 * pass their own anonymous listeners instead, so those three methods only see the two
 * photo-carrying uploads.
 */
public class Fragment_DestinationDetails extends Fragment implements AsyncFileUploader.AsyncFileUploaderListener {

    // Destination Details Action Parts
    protected ImageView mBtnAddPhoto;
    /**
     * Enabled by renderDetails only when the destination status is non-zero and its remarks are
     * exactly "----" (ignoring case), so the details form can be opened once before real remarks
     * are saved.
     */
    protected Button mBtnSetDestinationDetails;
    protected Button btnTakePhoto;
    /**
     * Kept in a field so dismissAllModals can close it when GPS, time or network changes. The
     * dialog and all views taken from its layout are rebuilt on each click.
     */
    protected Dialog dlgDestinationDetails;
    /**
     * Bound to the view of the most recently opened details dialog. It is read only by that
     * dialog's save handler.
     */
    protected EditText etxtOdometer;
    protected EditText mEtxtNotes;
    protected LinearLayout mPanelImgBtn;
    // Preview of Taken image part
    protected LinearLayout mImageCollectionContainer;
    /**
     * Content URI strings of processed photos waiting to be uploaded, in capture order. Submit and
     * cancel assign a new list instead of clearing this one, so the list object already handed to
     * the uploader is not emptied here.
     */
    protected ArrayList<String> mImageCollections;
    /**
     * Gets the same URIs as mImageCollections in parallel. Its size drives the five-photo cap in
     * previewSelectedImages, and both lists must be non-empty before anything is submitted.
     */
    protected ArrayList<String> mCurrPhotoCollections;
    /**
     * The add-photo dialog from the last click. Its cancel and save handlers dismiss it through
     * this field.
     */
    private Dialog dlgAddPhoto;

    // Destination Info Parts
    protected LinearLayout mContainerMain;
    /**
     * The delete-confirmation dialog opened by a long press on a preview thumbnail.
     * dismissAllModals closes it.
     */
    private Dialog dlgPreviewImageDelete;
    /**
     * The host activity, set in onAttach and cleared in onDetach. Most callbacks check it for
     * null, because uploads can finish after the fragment has left its host.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Read from the arguments in onCreate. onJobUpdated replaces it with the entry of the same id
     * from the reloaded job, which keeps the screen showing the current server state.
     */
    protected Destinations mDestination;
    protected Jobs mJob;
    protected Button mBtnNavigate;
    protected Button mBtnViewPin;
    protected TextView mTxtDestinationName;
    protected TextView mTxtDestinationAddress;
    protected CustomDistanceTextView mTxtDestinationDistance;
    protected TextView mTxtDestinationStatus;
    protected TextView mTxtDestinationStartOdometer;
    protected TextView mTxtDestinationEndOdometer;
    protected TextView mTxtDestinationPurpose;
    protected TextView mTxtDestinationScheduledAt;
    protected TextView mTxtDestinationArrivedAt;
    protected TextView mTxtDestinationDepartedAt;
    protected TextView txtCurrOdometer;
    protected TextView mTxtDestinationNoCopies;
    protected TextView mTxtDestinationRemarks;
    protected TextView mTxtCompleteJobNotif;
    protected CustomArriveButton mBtnArrive;
    protected CustomDepartButton mBtnCompleteDestination;
    protected CustomDestinationPathImageView mImgCompass;
    protected RelativeLayout mContainerNoGps;
    protected RelativeLayout mContainerInvalidTime;
    protected RelativeLayout mContainerNoNetwork;
    protected RelativeLayout mContainerCameraDisabled;
    protected LinearLayout mContainerNoCopies;
    protected LinearLayout mContainerDestinationOdometer;
    protected LinearLayout mContainerDestinationDrs;
    protected LinearLayout mContainerDestinationImageFiles;

    protected Button mBtnNewPhoto;
    protected Button mBtnViewDR;

    protected Button mBtnEnableGPS;
    /**
     * The latest fix from the app's location broadcast, written on the UI thread. It stays null
     * until the first broadcast arrives and is read only when building a manual arrive request.
     */
    protected Location mCurrentLocation;

    protected LocationBroadcastReceiver mLocationReceiver;

    // Image Bitmap Handler
    protected FileImageHandler mFileHandler;
    /**
     * FileProvider URI of the file the camera app writes the full-size capture into. The grants in
     * onBtnTakePhoto_clicked apply to this URI.
     */
    protected Uri fileUri;
    /**
     * FileProvider URI of the processed copy of the last capture. Its string form is what goes
     * into both photo lists.
     */
    protected Uri resizedFileUri;
    /**
     * True from an accepted camera result until the rotator reports back. While it is set, the
     * details save handler refuses to submit, because the photo is not in the lists yet.
     */
    protected boolean isChoosingFile;
    /**
     * Shared busy flag. It is set when an upload starts or a job refresh starts and cleared by
     * their completion or error callbacks, and the set-details, arrive and depart handlers toast
     * and return while it is true.
     */
    protected boolean isSaving;
    /**
     * True between onJobUpdateStarted and either onJobUpdated or onJobUpdateError.
     */
    protected boolean isJobUpdating = false;
    /**
     * Marks the running upload as a details submit, so OnUploadError stores it under the
     * destination-details keys. It is cleared after every completion or error.
     */
    protected boolean isSavingDetails = false;
    /**
     * Marks the running upload as an add-photo submit, so OnUploadError stores it under the
     * add-photo keys. It is cleared after every completion or error.
     */
    protected boolean isSavingPhoto = false;
    /**
     * The progress dialog of the most recently started request. The completion and error callbacks
     * dismiss it and borrow its context for toasts and preferences.
     */
    protected ProgressDialog progressdialog;


    /**
     * Pulling to refresh asks the host for an update. onJobUpdateStarted, onJobUpdated and
     * onJobUpdateError drive its spinner.
     */
    protected SwipeRefreshLayout mRefreshLayout;
    /**
     * Cached root view. onCreateView inflates it and calls init only when this is null, so a
     * fragment whose view is requested again reuses the same views and their listeners.
     */
    protected View mView;

    /**
     * The framework re-creates fragments through this constructor, so all state must come from the
     * arguments bundle filled by newInstance.
     */
    public Fragment_DestinationDetails() {
        // Required empty public constructor
    }

    /**
     * The job and the destination are stored under "job" and "destination", the keys onCreate
     * reads back.
     */
    public static Fragment_DestinationDetails newInstance(Jobs job, Destinations destination) {
        Fragment_DestinationDetails fragment = new Fragment_DestinationDetails();
        Bundle args = new Bundle();
        args.putParcelable("job", job);
        args.putParcelable("destination", destination);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mDestination stays null and the spoken greeting below dereferences
        // it, so callers are expected to create the fragment through newInstance.
        if (getArguments() != null) {
            mDestination = getArguments().getParcelable("destination");
            mJob = getArguments().getParcelable("job");
        }

        // These receivers are registered on the host context for the fragment's whole attached
        // life and are unregistered in onDetach, not in onPause. They therefore keep re-rendering
        // while the fragment is in the background.
        getContext().registerReceiver(mGpsSwitchStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        getContext().registerReceiver(mTimeSwitchStateReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
        // The same time receiver gets a second registration for time-zone changes. A single
        // unregisterReceiver call in onDetach removes every filter registered for it.
        getContext().registerReceiver(mTimeSwitchStateReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
        getContext().registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Both photo lists start empty here. onCreateView resets them again, so each new view
        // begins with no pending photos.
        mImageCollections = new ArrayList<>();
        mCurrPhotoCollections = new ArrayList<>();

        // onAttach runs before onCreate, so mListener is already set when the greeting is spoken.
        // The text is Filipino or English depending on WolfHelper.isTTSFilipino.
        mListener.onDestinationDetailsSpeak(WolfHelper.isTTSFilipino(getContext()) ? "Ikaw ay kasalukuyang nasa " + mDestination.getName() : "You are currently in " + mDestination.getName());

        // Register Receivers
        IntentFilter mLocationReceiverIntentFilter = new IntentFilter("com.elvevel.fleet.wolf.broadcast.LOCATION_CHANGED");
        mLocationReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mLocationReceiver = new LocationBroadcastReceiver();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(getContext(), mLocationReceiver, mLocationReceiverIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (mView == null) {
            // The root is attached later by the framework, which is why attachToRoot is false.
            // init needs the inflated tree to look up every view.
            mView = inflater.inflate(R.layout.activity_destination_details, container, false);
            init();
        }

        // Clears the busy and processing flags and drops any unsent photos whenever the view is
        // handed out again.
        isSaving = false;
        isChoosingFile = false;
        mImageCollections = new ArrayList<>();
        mCurrPhotoCollections = new ArrayList<>();

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-rendering here picks up settings the user changed while away, such as granting camera
        // permission or switching on GPS from the system settings.
        renderDetails();
    }

    private void init() {
        // A swipe calls onRefreshLayout, which only asks the host for an update. The spinner is
        // stopped by onJobUpdated or onJobUpdateError.
        mRefreshLayout = mView.findViewById(R.id.destination_details_refresh_layout);
        mRefreshLayout.setOnRefreshListener(onRefreshLayout);

        // views
        mContainerMain = mView.findViewById(R.id.container_main);
        mContainerNoGps = mView.findViewById(R.id.container_no_gps);
        mContainerInvalidTime = mView.findViewById(R.id.container_time_invalid);
        mContainerNoNetwork = mView.findViewById(R.id.container_no_network);
        mContainerCameraDisabled = mView.findViewById(R.id.container_camera_disabled);
        mContainerNoCopies = mView.findViewById(R.id.container_no_copies);
        mContainerDestinationOdometer = mView.findViewById(R.id.container_destination_odometer);
        mContainerDestinationDrs = mView.findViewById(R.id.container_destination_drs);
        mContainerDestinationImageFiles = mView.findViewById(R.id.destinationFilesContainer);
        // textviews
        mTxtDestinationName = mView.findViewById(R.id.destination_name);
        mTxtDestinationAddress = mView.findViewById(R.id.destination_address);
        mTxtDestinationDistance = mView.findViewById(R.id.destination_distance);
        mTxtDestinationStatus = mView.findViewById(R.id.destination_status);
        mTxtDestinationStartOdometer = mView.findViewById(R.id.destination_details_start_odometer);
        mTxtDestinationEndOdometer = mView.findViewById(R.id.destination_details_end_odometer);
        mTxtDestinationPurpose = mView.findViewById(R.id.destination_details_purpose);
        mTxtDestinationScheduledAt = mView.findViewById(R.id.destination_scheduled_at);
        mTxtDestinationArrivedAt = mView.findViewById(R.id.destination_actual_end_at);
        mTxtDestinationDepartedAt = mView.findViewById(R.id.destination_actual_departure);
        mTxtDestinationNoCopies = mView.findViewById(R.id.destination_details_no_copies);
        mTxtDestinationRemarks = mView.findViewById(R.id.destination_details_remarks);
        mTxtCompleteJobNotif = mView.findViewById(R.id.label_complete_job);
        // Buttons
        mBtnArrive = mView.findViewById(R.id.btn_arrive);
        mBtnCompleteDestination = mView.findViewById(R.id.btn_complete_destination);
        mBtnSetDestinationDetails = mView.findViewById(R.id.btn_set_destination_details);
        mBtnNavigate = mView.findViewById(R.id.btn_navigate);
        mBtnViewPin = mView.findViewById(R.id.btn_view_pin);
        mImgCompass = mView.findViewById(R.id.img_compass);
        mBtnNewPhoto = mView.findViewById(R.id.btn_destination_addphoto);
        mBtnViewDR = mView.findViewById(R.id.btn_drs);
        mBtnEnableGPS = mView.findViewById(R.id.btn_enable_gps);
        // Opens the dialog that offers to jump to the system location settings.
        mBtnEnableGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buildAlertMessageNoGps();
            }
        });
        // WolfHelper.isGPSButtonShow decides once, at view creation, whether this button appears
        // at all.
        mBtnEnableGPS.setVisibility(WolfHelper.isGPSButtonShow(getContext()) ? View.VISIBLE : View.GONE);

        // The first render happens here, before onResume renders again. Both renders are harmless,
        // because renderDetails only sets view state and replaces listeners.
        renderDetails();
    }

    private void renderDetails() {
        // The main panel needs all four conditions. Each failed condition shows its own notice, so
        // several notices can be visible together: with GPS off and no network, the main panel
        // hides and both mContainerNoGps and mContainerNoNetwork show.
        mContainerMain.setVisibility(WolfHelper.isGpsEnabled(getContext()) && WolfHelper.isDeviceTimeValid(getContext()) && WolfHelper.hasCameraPermission(getContext()) && WolfHelper.isNetWorkConnected(getContext()) ? View.VISIBLE : View.GONE);
        mContainerNoNetwork.setVisibility(!WolfHelper.isNetWorkConnected(getContext()) ? View.VISIBLE : View.GONE);
        mContainerNoGps.setVisibility(!WolfHelper.isGpsEnabled(getContext()) ? View.VISIBLE : View.GONE);
        mContainerInvalidTime.setVisibility(!WolfHelper.isDeviceTimeValid(getContext()) ? View.VISIBLE : View.GONE);
        mContainerCameraDisabled.setVisibility(!WolfHelper.hasCameraPermission(getContext()) ? View.VISIBLE : View.GONE);

        // The fields and listeners below are refreshed only when a job is present and the same
        // four checks pass. Otherwise they keep whatever the previous render set, hidden behind
        // the notices.
        if (mJob != null) {
            if (WolfHelper.isGpsEnabled(getContext()) && WolfHelper.isDeviceTimeValid(getContext()) && WolfHelper.hasCameraPermission(getContext()) && WolfHelper.isNetWorkConnected(getContext())) {
                // Commute jobs carry no odometer readings, so their odometer block is hidden. The
                // details dialog hides its odometer input for the same case.
                mContainerDestinationOdometer.setVisibility(mJob.Is_commute() ? View.GONE : View.VISIBLE);
                mContainerNoCopies.setVisibility(mDestination.getNo_of_copies() > 0 ? View.VISIBLE : View.GONE);
                mContainerDestinationDrs.setVisibility(mDestination.getDeliveryReceipts().size() > 0 ? View.VISIBLE : View.GONE);
                // The label shows the receipt count, so three receipts give "3 DR/GI/ITF".
                mBtnViewDR.setText(mDestination.getDeliveryReceipts().size() + " DR/GI/ITF");
                mBtnViewDR.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onViewDRClicked(mDestination);
                    }
                });
                mTxtDestinationName.setText(mDestination.getName());
                mTxtDestinationAddress.setText(mDestination.getDrop_off_address());
                mTxtDestinationStartOdometer.setText(WolfHelper.getFormatedAmount(mDestination.getStart_odometer()));
                mTxtDestinationEndOdometer.setText(WolfHelper.getFormatedAmount(mDestination.getEnd_odometer()));
                mTxtDestinationPurpose.setText(mDestination.getRequest_type_name());
                mTxtDestinationScheduledAt.setText(mDestination.getScheduled_at());
                mTxtDestinationArrivedAt.setText(mDestination.getActual_end_at());
                mTxtDestinationDepartedAt.setText(mDestination.getActual_departure());
                mTxtDestinationRemarks.setText(mDestination.getRemarks());
                // A zero count of copies shows the dash placeholder instead of "0".
                mTxtDestinationNoCopies.setText(mDestination.getNo_of_copies() > 0 ? String.valueOf(mDestination.getNo_of_copies()) : "- - - -");
                mTxtDestinationStatus.setText(mDestination.getStatus_name());
                // The listeners are reassigned on every render. setOnClickListener replaces the
                // previous one, so repeated renders do not stack handlers.
                mBtnArrive.setOnClickListener(onArriveClicked);
                mBtnCompleteDestination.setOnClickListener(onCompleteDestinationClicked);
                mBtnSetDestinationDetails.setOnClickListener(onSetDestinationDetailsClicked);
                // With status 6 and remarks "----" the button is enabled. After the server returns
                // real remarks, or when the status is 0, it is disabled.
                mBtnSetDestinationDetails.setEnabled(mDestination.getStatus() != 0 && mDestination.getRemarks().equalsIgnoreCase("----"));
                mBtnNavigate.setOnClickListener(onNavigateClicked);
                // The Navigate button appears if either of the two navigation apps is installed.
                // onNavigateClicked tries the waze scheme first and falls back to a geo: URI.
                mBtnNavigate.setVisibility(WolfHelper.isAppInstalled(getContext(), "com.waze") || WolfHelper.isAppInstalled(getContext(), "com.google.android.apps.maps") ? View.VISIBLE : View.GONE);
                mBtnViewPin.setOnClickListener(onViewPinClicked);
                mBtnNewPhoto.setOnClickListener(onAddPhotoClicked);
                // Adding photos after the details step is offered only for statuses 6 and 7.
                mBtnNewPhoto.setVisibility(mDestination.getStatus() == 6 || mDestination.getStatus() == 7 ? View.VISIBLE : View.GONE);
                mBtnViewDR.setEnabled(mDestination.getStatus() != 0);
                mImgCompass.setDestination(mDestination);
                mTxtDestinationDistance.setDestination(mDestination);
                mBtnArrive.setDestination(mJob, mDestination);
                // The depart button reports its own visibility changes. The callback shows the
                // complete-job label only for status 6 or 7, when isLastDestination is non-zero
                // and the depart button is hidden.
                mBtnCompleteDestination.setDestination(
                        mJob,
                        mDestination,
                        new CustomDepartButton.CustomDepartButtonInterface() {
                            @Override
                            public void onVisibilityChange(boolean visibility) {
                                mTxtCompleteJobNotif.setVisibility((mDestination.getStatus() == 6 || mDestination.getStatus() == 7) && WolfHelper.isLastDestination(mJob) != 0 && !visibility ? View.VISIBLE : View.GONE);
                            }
                        }
                );
                // Rebuilds the strip of already uploaded photos from the destination's file list.
                renderDestinationImages();
            }
        }
    }


    private View.OnClickListener onViewPinClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String uri = "https://www.google.com/maps?q=" + mDestination.getDrop_off_lat() + "," + mDestination.getDrop_off_lng();
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(uri));
            try {
                // If no app can handle the view intent, startActivity throws
                // ActivityNotFoundException. The catch turns that into a toast instead of a crash.
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Yes opens the system location settings. When the user returns, onResume and the
     * providers-changed receiver both re-render the screen.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.drawable.fleet_logo);
        builder.setTitle("GPS is disabled!");
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Cancelling only closes the dialog. The no-GPS notice stays until GPS is
                        // enabled.
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Any change of location providers can flip isGpsEnabled. Open dialogs are closed
            // first because the main panel they belong to may be hidden by the new render.
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissAllModals();
                        renderDetails();
                    }
                });
            }
        }
    };

    private BroadcastReceiver mTimeSwitchStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                        dismissAllModals();
                        renderDetails();
                    } else if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
                        dismissAllModals();
                        renderDetails();
                    }
                }
            });

        }
    };

    private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // A connectivity change can hide the main panel, so open dialogs are closed before
            // re-rendering rather than left over a hidden form.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissAllModals();
                        renderDetails();
                    }
                });
            }
        }
    };

    /**
     * Only the delete-confirmation and details dialogs are closed here. Each is checked for null
     * and for being shown before dismiss.
     */
    private void dismissAllModals() {
        if (dlgPreviewImageDelete != null && dlgPreviewImageDelete.isShowing()) {
            dlgPreviewImageDelete.dismiss();
        }

        if (dlgDestinationDetails != null && dlgDestinationDetails.isShowing()) {
            dlgDestinationDetails.dismiss();
        }
    }

    private SwipeRefreshLayout.OnRefreshListener onRefreshLayout = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The host performs the reload. Its results come back through onJobUpdateStarted,
            // onJobUpdated or onJobUpdateError.
            mListener.onDestinationDetailsRequestUpdate();
        }
    };

    /**
     * SetDestinationDetails Part
     */
    private View.OnClickListener onSetDestinationDetailsClicked = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // While an upload or job refresh is running, the form is not opened. The user gets a
            // toast and a spoken notice instead.
            if (isSaving) {
                Toast.makeText(getActivity(), "Some process is currently running in background, please wait...", Toast.LENGTH_SHORT).show();
                mListener.onDestinationDetailsSpeak(WolfHelper.isTTSFilipino(getContext()) ? "Maghintay, may tumatakbong proseso sa likuran ng aplikasyon." : "Some process is currently running in background, please wait...");
                return;
            }

            // The dialog's own buttons handle cancel and save, and setCancelable(false) prevents
            // back or outside taps from closing it without resetting the photo lists.
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
            final View dialogView = inflater.inflate(R.layout.dialog_save_destinations, null);
            builder.setView(dialogView);
            builder.setIcon(R.drawable.fleet_logo);
            builder.setTitle("Add Details");
            builder.setCancelable(false);

            final Button bottom_cancel = dialogView.findViewById(R.id.btn_bottom_cancel);
            final Button bottom_save = dialogView.findViewById(R.id.btn_bottom_save);

            // The preview container and image button panel are rebound to this dialog's views. The
            // add-photo dialog rebinds the same container field, so previews go to whichever
            // dialog was opened last.
            mImageCollectionContainer = dialogView.findViewById(R.id.imageCollectionContainer);
            mPanelImgBtn = dialogView.findViewById(R.id.panel_img_btn);

            final TextView lblDestinationCurrOdometer = dialogView.findViewById(R.id.txt_destination_curr_odometer_label);
            txtCurrOdometer = dialogView.findViewById(R.id.txt_destination_curr_odometer);
            etxtOdometer = dialogView.findViewById(R.id.destination_odometer);
            mEtxtNotes = dialogView.findViewById(R.id.completion_remarks);
            btnTakePhoto = dialogView.findViewById(R.id.btn_take_photo);
            // The capture button starts the camera. The result returns through onActivityResult,
            // which adds the processed photo to the shared lists.
            btnTakePhoto.setOnClickListener(onBtnTakePhoto_clicked);

            etxtOdometer.requestFocus();
            // For commute jobs all odometer views are hidden, and the save handler skips the
            // odometer checks and sends "0".
            txtCurrOdometer.setVisibility(mJob.Is_commute() ? View.GONE : View.VISIBLE);
            // Shows the job's current reading as the lower bound, so a current reading of 1200
            // appears as "1200 km(s)".
            txtCurrOdometer.setText(mJob.getCurrent_odometer() + " km(s)");
            etxtOdometer.setVisibility(mJob.Is_commute() ? View.GONE : View.VISIBLE);
            lblDestinationCurrOdometer.setVisibility(mJob.Is_commute() ? View.GONE : View.VISIBLE);

            // Shows any photos already in the lists and sets the capture buttons for the
            // five-photo cap.
            previewSelectedImages();

            bottom_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel detaches the capture listener and restores the button panel. It also
                    // drops the collected photo URIs, so the next opening starts empty.
                    btnTakePhoto.setOnClickListener(null);
                    mPanelImgBtn.setVisibility(View.VISIBLE);
                    mImageCollections = new ArrayList<>();
                    mCurrPhotoCollections = new ArrayList<>();
                    if (dlgDestinationDetails != null) dlgDestinationDetails.dismiss();
                }
            });

            bottom_save.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        String strRemarksRequired = "Notes/Remarks field is required.";
                        String strOdometerRequired = "Odometer field is required!";
                        String strDontNav = "Please wait while captured image is processing.";

                        // The checks run in order, and each one toasts, speaks and returns at its
                        // first failure: photo still processing, odometer empty, odometer below
                        // the current reading, no photos, empty notes.
                        if (isChoosingFile) {
                            Toast.makeText(getActivity(), strDontNav, Toast.LENGTH_SHORT).show();
                            mListener.onDestinationDetailsSpeak(WolfHelper.isTTSFilipino(getContext()) ? "Maghintay habang pumipili ng litrato." : strDontNav);
                            return;
                        }

                        // check on odometer validation
                        if (!mJob.Is_commute() && etxtOdometer.getText().toString().length() == 0) {
                            Toast.makeText(getActivity(), strOdometerRequired, Toast.LENGTH_SHORT).show();
                            mListener.onDestinationDetailsSpeak(WolfHelper.isTTSFilipino(getContext()) ? "Lagyan ang odometer, ito ay mahalaga!" : strOdometerRequired);
                            return;
                        }
                        // Only readings below the current one are rejected. With a current reading
                        // of 1200, 1150 is refused and 1200 is accepted. Non-numeric input makes
                        // parseDouble throw, and the outer catch shows the exception message.
                        if (mJob.Is_commute() == false && Double.parseDouble(etxtOdometer.getText().toString()) < mJob.getCurrent_odometer()) {
                            Toast.makeText(getActivity().getApplicationContext(), "Odometer must be greater than " + mJob.getCurrent_odometer(), Toast.LENGTH_SHORT).show();
                            mListener.onDestinationDetailsSpeak(WolfHelper.isTTSFilipino(getContext()) ? "Ang odometer ay kailangan na mas malaki sa " + mJob.getCurrent_odometer() : "Odometer must be greater than " + mJob.getCurrent_odometer());
                            return;
                        }
                        // Both lists must hold at least one URI. They are filled together in
                        // onActivityResult and emptied together by delete, cancel and submit.
                        if (mImageCollections.size() == 0 || mCurrPhotoCollections.size() == 0) {
                            Toast.makeText(getActivity(), "No Photo was taken!", Toast.LENGTH_SHORT).show();
                            mListener.onDestinationDetailsSpeak(WolfHelper.isTTSFilipino(getContext()) ? "Walang nakuha na litrato." : "No Photo was taken.");
                            return;
                        }
                        if (mEtxtNotes.getText().toString().length() == 0) {
                            Toast.makeText(getActivity().getApplicationContext(), strRemarksRequired, Toast.LENGTH_SHORT).show();
                            mListener.onDestinationDetailsSpeak(WolfHelper.isTTSFilipino(getContext()) ? "Ang remarks o notes field ay kailangan lagyan." : strRemarksRequired);
                            return;
                        }

                        // The details endpoint uses the destination's own job id, giving a path
                        // like "/api/jobs/12/destination/34/details" after the base URL.
                        String uploadUrl = WolfConstants.BaseUrl(getContext()) + "/api/jobs/" + mDestination.getJob_id() + "/destination/" + mDestination.getId() + "/details";

                        // All values are strings, which lets OnUploadError copy them into JSON
                        // with a String cast. upload_url is also part of the params, so a stored
                        // pending request records its own endpoint.
                        Map<String, String> mParams = new HashMap<>(2);
                        mParams.put("odometer", !mJob.Is_commute() ? etxtOdometer.getText().toString().trim() : "0");
                        mParams.put("remarks", mEtxtNotes.getText().toString().trim());
                        mParams.put("type_id", String.valueOf(WolfHelper.getJobTypeID(getContext())));
                        mParams.put("upload_url", uploadUrl);

                        // isSaving is raised before the request starts, so a second tap during
                        // setup is already blocked. isSavingDetails tells OnUploadError to store a
                        // failure under the details keys.
                        isSaving = true;
                        isSavingDetails = true;

                        // This fragment is the listener, so the class-level callbacks handle
                        // progress, success and failure for this submit.
                        AsyncFileUploader task = new AsyncFileUploader(getContext());
                        task.uploadFile(
                                uploadUrl,
                                mParams,
                                mImageCollections,
                                Fragment_DestinationDetails.this
                        );

                        // New lists replace the ones just handed to the uploader, and the dialog
                        // closes while the upload continues in the background.
                        mImageCollections = new ArrayList<>();
                        mCurrPhotoCollections = new ArrayList<>();
                        if (dlgDestinationDetails != null) dlgDestinationDetails.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }


                }
            });

            dlgDestinationDetails = builder.create();
            // A new dialog is created on every click, so the isShowing check only guards against
            // showing this new instance twice.
            if (dlgDestinationDetails != null && !dlgDestinationDetails.isShowing()) {
                dlgDestinationDetails.show();
            }
        }
    };

    private View.OnClickListener onArriveClicked = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // A second arrive request cannot start while another request or a job refresh is
            // running.
            if (isSaving) {
                Toast.makeText(getActivity(), "Some process is currently running in background, please wait...", Toast.LENGTH_SHORT).show();
                mListener.onDestinationDetailsSpeak(WolfHelper.isTTSFilipino(getContext()) ? "Maghintay, may tumatakbong proseso sa likuran ng aplikasyon." : "Some process is currently running in background, please wait...");
                return;
            }

            final String strAlertMessage = "Congratulations, You have successfully arrived on your destination, please fill up all required fields correctly. Don't forget to take a selfie photo.";

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setIcon(R.drawable.fleet_logo);
            builder.setCancelable(false);
            builder.setTitle("Arrive");
            builder.setMessage("Are you sure do you want to arrive in this destination?");

            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Manual arrivals use the auto-arrive endpoint with is_auto "0". actual_end_at
                    // is the device time when Yes is pressed, not when the dialog opened.
                    String uploadUrl = WolfConstants.BaseUrl(getContext()) + "/api/jobs/" + mDestination.getJob_id() + "/destination/" + mDestination.getId() + "/auto-arrive";

                    Map<String, String> mParams = new HashMap<>(2);
                    mParams.put("job_code", WolfHelper.getJobCode(getContext()));
                    mParams.put("actual_end_at", WolfConstants.getCurrentDateTime());
                    mParams.put("upload_url", uploadUrl);
                    mParams.put("is_auto", "0");
                    // Coordinates are added only when a location broadcast has already arrived and
                    // WolfHelper.isPublicDelivery accepts this job and destination.
                    if (mCurrentLocation != null && WolfHelper.isPublicDelivery(mJob, mDestination)) {
                        mParams.put("lat", String.valueOf(mCurrentLocation.getLatitude()));
                        mParams.put("lon", String.valueOf(mCurrentLocation.getLongitude()));
                    }


                    // The empty image list sends the request without files. The anonymous listener
                    // below keeps arrive results apart from the details and add-photo flags.
                    AsyncFileUploader task = new AsyncFileUploader(getContext());
                    task.uploadFile(
                            uploadUrl,
                            mParams,
                            new ArrayList<String>(),
                            new AsyncFileUploader.AsyncFileUploaderListener() {
                                @Override
                                public void onStartUpload() {
                                    // The progress dialog cannot be cancelled, so the user waits
                                    // for the request to finish.
                                    isSaving = true;
                                    progressdialog = new ProgressDialog(getContext());
                                    progressdialog.setMessage("Saving please wait, Don't close your app...");
                                    progressdialog.show();
                                    progressdialog.setCancelable(false);
                                }

                                @Override
                                public void onUploadCompleted(Map mParams) {
                                    // On success the busy flag drops, the dialog closes with a
                                    // toast, and the host is asked to reload so the new status
                                    // reaches the screen.
                                    isSaving = false;
                                    progressdialog.setMessage(WolfConstants.MESSAGES.DESTINATION_SYNC_SUCCESS);
                                    progressdialog.dismiss();
                                    Toast.makeText(progressdialog.getContext(), WolfConstants.MESSAGES.DESTINATION_SYNC_SUCCESS, Toast.LENGTH_SHORT).show();
                                    if (mListener != null) mListener.onDestinationDetailsRequestUpdate();
                                }

                                @Override
                                public void OnUploadError(Exception ex, Map mParams, ArrayList<String> mImages) {
                                    isSaving = false;
                                    progressdialog.setMessage(WolfHelper.getErrorResponseMessage(getContext(), ex.getMessage()));
                                    progressdialog.dismiss();
                                    Toast.makeText(progressdialog.getContext(), WolfHelper.getErrorResponseMessage(progressdialog.getContext(), ex.getMessage()), Toast.LENGTH_LONG).show();

                                    try {
                                        // The request params are copied into a JSON object, one
                                        // string per key, so they can be stored and replayed
                                        // later.
                                        JSONObject mJSONParams = new JSONObject();
                                        for (String key : (Set<String>) mParams.keySet()) {
                                            mJSONParams.put(key, (String) mParams.get(key));
                                        }
                                        Log.d(WolfConstants.TAG, "[Manual-Arrive]JSONParams -> " + mJSONParams.toString());

                                        // Only a 503 response is stored, and only when no
                                        // auto-arrive entry is pending for this destination. An
                                        // existing entry is kept, and other errors are not stored.
                                        if (WolfHelper.getErrorResponseStatus(progressdialog.getContext(), ex.getMessage()) == 503 && WolfHelper.getPendingAutoArriveSync(progressdialog.getContext(), mDestination) == null) {
                                            SharedPreferences preference_data = progressdialog.getContext().getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = preference_data.edit();
                                            editor.putString(WolfHelper.getKeyAutoArrive(mDestination), mJSONParams.toString());
                                            editor.apply();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // The reload is requested on failure too, so the screen
                                    // reflects whatever state the server holds.
                                    if (mListener != null) mListener.onDestinationDetailsRequestUpdate();
                                }
                            });
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
            // The spoken prompt starts as soon as the confirmation dialog is shown, before the
            // user answers.
            mListener.onDestinationDetailsSpeak(WolfHelper.isTTSFilipino(getContext()) ? "Mahusay, ikaw ay maayos na nakarating sa iyong destinasyon, lagyan ang lahat ng hinihingi na impormasyon ng tama. Wag kalimutan ang iyong litrato na nakangiti." : strAlertMessage);
        }
    };

    private View.OnClickListener onCompleteDestinationClicked = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // A second depart request cannot start while another request or a job refresh is
            // running.
            if (isSaving) {
                Toast.makeText(getActivity(), "Some process is currently running in background, please wait...", Toast.LENGTH_SHORT).show();
                mListener.onDestinationDetailsSpeak(WolfHelper.isTTSFilipino(getContext()) ? "Maghintay, may tumatakbong proseso sa likuran ng aplikasyon." : "Some process is currently running in background, please wait...");
                return;
            }

            final String strAlertMessage = "You are able to finish your job in this destination.";

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setIcon(R.drawable.fleet_logo);
            builder.setCancelable(false);
            builder.setTitle("Depart");
            builder.setMessage("Are you sure do you want to depart in this destination?");

            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Departure uses the auto-complete endpoint with is_auto "0" and
                    // actual_departure set to the device time at confirmation. Unlike arrival, it
                    // sends no coordinates.
                    String uploadUrl = WolfConstants.BaseUrl(getContext()) + "/api/jobs/" + mDestination.getJob_id() + "/destination/" + mDestination.getId() + "/auto-complete";

                    Map<String, String> mParams = new HashMap<>(2);
                    mParams.put("job_code", WolfHelper.getJobCode(getContext()));
                    mParams.put("actual_departure", WolfConstants.getCurrentDateTime());
                    mParams.put("upload_url", uploadUrl);
                    mParams.put("is_auto", "0");

                    AsyncFileUploader task = new AsyncFileUploader(getContext());
                    task.uploadFile(
                            uploadUrl,
                            mParams,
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
                                public void onUploadCompleted(Map mParams) {
                                    // On success the busy flag drops, the dialog closes with a
                                    // toast, and the host reloads the job.
                                    isSaving = false;
                                    progressdialog.setMessage(WolfConstants.MESSAGES.DESTINATION_SYNC_SUCCESS);
                                    progressdialog.dismiss();
                                    Toast.makeText(progressdialog.getContext(), WolfConstants.MESSAGES.DESTINATION_SYNC_SUCCESS, Toast.LENGTH_SHORT).show();
                                    if (mListener != null) mListener.onDestinationDetailsRequestUpdate();
                                }

                                @Override
                                public void OnUploadError(Exception ex, Map mParams, ArrayList<String> mImages) {
                                    isSaving = false;
                                    progressdialog.setMessage(WolfHelper.getErrorResponseMessage(getContext(), ex.getMessage()));
                                    progressdialog.dismiss();
                                    Toast.makeText(progressdialog.getContext(), WolfHelper.getErrorResponseMessage(progressdialog.getContext(), ex.getMessage()), Toast.LENGTH_LONG).show();

                                    try {
                                        // The request params are copied into a JSON object for the
                                        // pending-sync store.
                                        JSONObject mJSONParams = new JSONObject();
                                        for (String key : (Set<String>) mParams.keySet()) {
                                            mJSONParams.put(key, (String) mParams.get(key));
                                        }
                                        Log.d(WolfConstants.TAG, "[Manual-Arrive]JSONParams -> " + mJSONParams.toString());

                                        // A 503 failure is stored under the auto-depart key only
                                        // if no auto-depart entry is pending for this destination.
                                        if (WolfHelper.getErrorResponseStatus(progressdialog.getContext(), ex.getMessage()) == 503 && WolfHelper.getPendingAutoDepartSync(progressdialog.getContext(), mDestination) == null) {
                                            SharedPreferences preference_data = progressdialog.getContext().getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = preference_data.edit();
                                            editor.putString(WolfHelper.getKeyAutoDepart(mDestination), mJSONParams.toString());
                                            editor.apply();
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The reload is also requested after a failure.
                                    if (mListener != null) mListener.onDestinationDetailsRequestUpdate();
                                }
                            });
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
            // The prompt is spoken while the confirmation dialog is open.
            mListener.onDestinationDetailsSpeak(WolfHelper.isTTSFilipino(getContext()) ? "Tatapusin mo na ang iyong ginawa na trabaho sa destinasyon na ito." : strAlertMessage);
        }
    };


    /**
     * Add Photo Part
     */
    private View.OnClickListener onAddPhotoClicked = new View.OnClickListener() {
        // Opens a dialog for photos alone. It reuses the shared photo lists, preview container and
        // capture handler with a different button, mBtnAddPhoto.
        @Override
        public void onClick(View view) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
            final View dialogView = inflater.inflate(R.layout.dialog_add_photo, null);
            builder.setView(dialogView);
            builder.setIcon(R.drawable.fleet_logo);
            builder.setCancelable(false);
            builder.setTitle("Add Photo");

            final Button cancel = dialogView.findViewById(R.id.btn_bottom_cancel);
            final Button save = dialogView.findViewById(R.id.btn_bottom_save);
            mImageCollectionContainer = dialogView.findViewById(R.id.imageCollectionContainer);
            mBtnAddPhoto = dialogView.findViewById(R.id.btn_add_photo);
            // The camera flow is the same as in the details dialog. onActivityResult appends the
            // processed photo to the same lists.
            mBtnAddPhoto.setOnClickListener(onBtnTakePhoto_clicked);

            previewSelectedImages();

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel drops the collected URIs so the next dialog starts empty.
                    mImageCollections = new ArrayList<>();
                    mCurrPhotoCollections = new ArrayList<>();
                    if (dlgAddPhoto != null) {
                        dlgAddPhoto.dismiss();
                    }
                }
            });

            save.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        // At least one processed photo must be present before the upload starts.
                        if (mImageCollections.size() == 0 || mCurrPhotoCollections.size() == 0) {
                            Toast.makeText(getActivity(), "No Photo was taken!", Toast.LENGTH_SHORT).show();
                            mListener.onDestinationDetailsSpeak(WolfHelper.isTTSFilipino(getContext()) ? "Walang nakuha na litrato." : "No Photo was taken.");
                            return;
                        }

                        // The add-photo endpoint is built from mJob's id and the destination id.
                        String uploadUrl = WolfConstants.BaseUrl(getContext()) + "/api/jobs/" + mJob.getId() + "/destination/" + mDestination.getId() + "/add-photo";

                        Map<String, String> mParams = new HashMap<>(2);
                        // The params carry only a marker value and the endpoint. The server gets
                        // the photos as the upload's files.
                        mParams.put("add_new_photo", "n/a");
                        mParams.put("upload_url", uploadUrl);

                        // Marks this upload for OnUploadError's add-photo branch. isSaving is
                        // raised in onStartUpload.
                        isSavingPhoto = true;

                        AsyncFileUploader task = new AsyncFileUploader(getContext());
                        task.uploadFile(
                                uploadUrl,
                                mParams,
                                mImageCollections,
                                Fragment_DestinationDetails.this
                        );

                        // The lists handed to the uploader are replaced, and the dialog closes.
                        mImageCollections = new ArrayList<>();
                        mCurrPhotoCollections = new ArrayList<>();
                        if (dlgAddPhoto != null) dlgAddPhoto.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                }
            });

            dlgAddPhoto = builder.create();
            // The dialog is created just above, so the check only guards against showing it twice.
            if (dlgAddPhoto != null && !dlgAddPhoto.isShowing()) dlgAddPhoto.show();

            // The spoken hint is given when the dialog opens.
            mListener.onDestinationDetailsSpeak(WolfHelper.isTTSFilipino(getContext()) ? "Maaari kang magdagdag ng bagong litrato para sa trabaho mo sa destinasyon na ito." : "You can add more photos for your job in this destination.");
        }
    };

    private View.OnClickListener onBtnTakePhoto_clicked = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Devices without a camera get a toast and no capture attempt.
            if (!getActivity().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                Toast.makeText(getActivity().getApplicationContext(), "Camera not supported", Toast.LENGTH_LONG).show();
                return;
            }

            if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                Toast.makeText(getActivity(), "Camera not supported", Toast.LENGTH_LONG).show();
                return;
            }

            //request camera and storage permissions
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 110);

            //create fileprovider output
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            try {

                // createImageFile provides the temporary file for the full-size capture. The
                // handler stays in mFileHandler so onActivityResult can find its path and later
                // delete the file.
                mFileHandler = WolfHelper.createImageFile(getActivity().getApplicationContext());
                // The authority string must match the FileProvider declared in the app manifest,
                // or getUriForFile throws IllegalArgumentException.
                fileUri = FileProvider.getUriForFile(getActivity().getApplicationContext(), "com.elvevel.fleet.wolf.fileprovider", mFileHandler.getImageFile());
                Log.d(WolfConstants.TAG, "fileUri: " + fileUri);

                // Every activity that can handle the capture intent is granted read and write
                // access to the URI, so whichever camera app is chosen can write the file.
                List<ResolveInfo> resInfoList = getContext().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getContext().grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                // With EXTRA_OUTPUT set, the camera app writes the image to the given URI.
                // onActivityResult therefore reads the file path instead of the result intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

                // Request code 101 is the one onActivityResult accepts as a capture.
                startActivityForResult(takePictureIntent, 101);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    };

    protected View.OnLongClickListener OnPreviewImageDelete = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // The tag is the URI string that previewSelectedImages took from mImageCollections, so
            // the same String object is found by reference in that list.
            final String mImgURL = (String) view.getTag();

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setIcon(R.drawable.fleet_logo);
            builder.setTitle("Delete Photo");
            builder.setMessage("Do you really want to delete this selected photo?");

            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Only the first matching entry is removed from each list, after which the
                    // preview is rebuilt with the remaining photos and the cap re-checked.
                    for (int index = 0; index < mImageCollections.size(); index++) {
                        String imgURL = mImageCollections.get(index);
                        if (imgURL == mImgURL) {
                            mImageCollections.remove(index);
                            break;
                        }
                    }

                    for (int index = 0; index < mCurrPhotoCollections.size(); index++) {
                        String imgURL = mCurrPhotoCollections.get(index);
                        if (imgURL == mImgURL) {
                            mCurrPhotoCollections.remove(index);
                            break;
                        }
                    }

                    previewSelectedImages();
                }
            });

            dlgPreviewImageDelete = builder.create();
            if (dlgPreviewImageDelete != null && !dlgPreviewImageDelete.isShowing()) {
                dlgPreviewImageDelete.show();
            }

            // Returning false leaves the long press unconsumed.
            return false;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result toasts whatever the request code. Nothing is added, and the empty
        // capture file is left in place.
        if (resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(getContext(), "No Photo was taken!", Toast.LENGTH_SHORT).show();
        } else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            // The full-size capture was written to the file created before the intent, so its path
            // comes from mFileHandler, not from the result intent.
            String path = mFileHandler.getImagePath();

            // The capture button is disabled and the processing flag raised so the details save
            // waits until the processed photo is in the lists.
            if (btnTakePhoto != null) btnTakePhoto.setEnabled(false);
            isChoosingFile = true;

            // The rotator gets the job and destination with the capture path. On success it hands
            // back a handler for the processed file, which is a different file from the capture.
            WolfBitmapRotator rotator = new WolfBitmapRotator(
                    getActivity().getApplicationContext(),
                    mJob,
                    mDestination,
                    new WolfBitmapRotator.WolfBitmapRotatorListener() {
                        @Override
                        public void onRotateCompleted(FileImageHandler mFileHandler) {
                            // The processed file is exposed through the same FileProvider
                            // authority, and its URI string is appended to both lists together.
                            resizedFileUri = FileProvider.getUriForFile(getActivity().getApplicationContext(), "com.elvevel.fleet.wolf.fileprovider", mFileHandler.getImageFile());
                            mImageCollections.add(resizedFileUri.toString());
                            mCurrPhotoCollections.add(resizedFileUri.toString());
                            // The callback parameter shadows the field, so the outer field, which
                            // still refers to the original capture, is named explicitly to delete
                            // that file.
                            Fragment_DestinationDetails.this.mFileHandler.getImageFile().delete(); //delete the original captured image
                            Log.d(WolfConstants.TAG, "[image_collections]" + mImageCollections.toString());
                            previewSelectedImages();

                            if (btnTakePhoto != null) btnTakePhoto.setEnabled(true);
                            isChoosingFile = false;
                        }

                        @Override
                        public void onRotateError(Exception e) {
                            // On failure the button is re-enabled and the flag cleared. No photo
                            // is added, and the error is only logged.
                            if (btnTakePhoto != null) btnTakePhoto.setEnabled(true);
                            isChoosingFile = false;
                            Log.d(WolfConstants.TAG, "[Fragment_DestinationDetails][WolfBitmapRotator][onRotateError] " + e.toString());
                        }
                    }
            );
            // The rotations run on the shared AsyncTask pool, so those of two captures do not
            // queue behind each other and no thread is left behind per capture.
            rotator.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
        }
    }

    // image_process | onClick Preview image
    protected View.OnClickListener thumbnail_listener = new View.OnClickListener() {
        // The tag is the DestinationFileUploads object set in renderDestinationImages. A photo
        // with a URL opens a full preview at the image base URL followed by that relative path.
        @Override
        public void onClick(View view) {
            DestinationFileUploads mImgFile = (DestinationFileUploads) view.getTag();
            if (mImgFile.getUrl() != null)
                WolfHelper.showImagePreview(getActivity(), WolfConstants.ImageBaseUrl(getContext()) + mImgFile.getUrl());
        }
    };

    private View.OnClickListener onNavigateClicked = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The drop-off coordinates are captured once here and used by both navigation
            // attempts.
            final LatLng point = new LatLng(mDestination.getDrop_off_lat(), mDestination.getDrop_off_lng());

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setIcon(R.drawable.fleet_logo);
            builder.setTitle(mDestination.getName());
            builder.setMessage("Do you want to navigate the direction to " + mDestination.getDrop_off_address() + "?");
            builder.setCancelable(false);

            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        String url = String.format("waze://?ll=%f,%f&navigate=yes", point.latitude, point.longitude);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception ex) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("geo:0,0?q=%f,%f (%s)", point.latitude, point.longitude, mDestination.getDrop_off_address())));
                        startActivity(intent);
                    }
                }
            })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();

            // The prompt is spoken while the confirmation dialog is shown.
            mListener.onDestinationDetailsSpeak(WolfHelper.isTTSFilipino(getContext()) ? "Nais mo ba na gamitin ang waze o google maps para marating ang iyong destinasyon na " + mDestination.getDrop_off_address() : "Do you want to navigate using waze or google maps to the direction " + mDestination.getDrop_off_address());
        }
    };


    /**
     * The host activity must implement this. onAttach throws otherwise.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        /**
         * Asks the host to reload the job. It is called by pull-to-refresh and after every
         * request, whether it succeeded or failed.
         */
        void onDestinationDetailsRequestUpdate();

        /**
         * Passes the destination whose delivery receipts the host should show.
         */
        void onViewDRClicked(Destinations destination);

        /**
         * Passes text for the host to speak. This class picks the Filipino or English wording
         * before calling.
         */
        void onDestinationDetailsSpeak(String message);
    }

    /**
     * Forwards the URI to the host only while attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        // Contexts that do not implement the listener interface fail fast with a RuntimeException
        // naming the context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Clearing the listener lets late upload callbacks skip the host. Unregistering the
        // receivers here matches their registration in onCreate.
        mListener = null;

        getContext().unregisterReceiver(mGpsSwitchStateReceiver);
        getContext().unregisterReceiver(mTimeSwitchStateReceiver);
        getContext().unregisterReceiver(mNetworkStateReceiver);
        // The location receiver was registered with ContextCompat on the same context, so the
        // plain unregister call removes it.
        getContext().unregisterReceiver(mLocationReceiver);

        super.onDetach();
    }

    /**
     * Locks the screen during a job reload: the busy flag blocks the guarded actions, the arrive
     * and depart buttons are disabled, and the spinner starts unless it is already running.
     */
    public void onJobUpdateStarted() {
        isSaving = true;
        isJobUpdating = true;
        mBtnArrive.setEnabled(false);
        mBtnCompleteDestination.setEnabled(false);

        if (mRefreshLayout != null && !mRefreshLayout.isRefreshing()) {
            mRefreshLayout.setRefreshing(true);
        }
    }

    /**
     * Replaces the job and looks up the destination with the same id in the new job's list. If
     * none matches, the old destination object is kept. After the screen is re-rendered the lock
     * drops and the spinner stops.
     */
    public void onJobUpdated(Jobs mJob) {
        isJobUpdating = false;
        this.mJob = mJob;
        for (Destinations d : mJob.getDestinations()) {
            // Ids are compared with ==, which compares values for primitive numeric ids.
            if (mDestination.getId() == d.getId()) {
                mDestination = d;
                break;
            }
        }
        renderDetails();
        isSaving = false;
        mRefreshLayout.setRefreshing(false);
    }

    /**
     * A failed reload keeps the previous job and destination, and re-renders with them after
     * stopping the spinner.
     */
    public void onJobUpdateError(Exception ex) {
        isJobUpdating = false;
        mRefreshLayout.setRefreshing(false);
        renderDetails();
        // As in onJobUpdated, the failed refresh no longer blocks the actions.
        isSaving = false;
    }

    // image_process | Preview image inside an image view
    private void previewSelectedImages() {

        if (mImageCollections == null && mImageCollections.size() == 0) {
            return;
        }

        // The preview is rebuilt from scratch on every call, so deletions and new captures appear
        // without tracking individual views.
        mImageCollectionContainer.removeAllViews();

        HorizontalScrollView mHorizontalScrollView = new HorizontalScrollView(getContext());
        mHorizontalScrollView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                )
        );

        LinearLayout mLinearLayout = new LinearLayout(getContext());
        mLinearLayout.setPadding(5, 5, 5, 5);
        mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The weight sum has no effect on the children, because they are added without weights.
        mLinearLayout.setWeightSum(1f);
        mLinearLayout.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );
        mHorizontalScrollView.addView(mLinearLayout);

        // Each URI is decoded at full size through the content resolver and then scaled to 150 by
        // 150 pixels, ignoring the aspect ratio. The thumbnail's long press opens the delete
        // confirmation.
        for (String imagePath : mImageCollections) {
            Log.d(WolfConstants.TAG, "[load_image]" + imagePath);

            ImageView mImgView = new ImageView(getContext());
            mImgView.setTag(imagePath);
            mImgView.setPadding(8, 8, 8, 8);

            try {
                Uri mUri = Uri.parse(imagePath);
                Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), mUri);

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, 150, 150, true);

                mImgView.setImageBitmap(scaledBitmap);
                mImgView.setOnLongClickListener(OnPreviewImageDelete);

                mLinearLayout.addView(mImgView);
            } catch (IOException e) {
                Log.d(WolfConstants.TAG, "[previewSelectedImages][error]" + e.toString());
                e.printStackTrace();
            }
        }

        mImageCollectionContainer.addView(mHorizontalScrollView);

        // The cap counts mCurrPhotoCollections. With four photos the capture controls stay
        // visible, and the fifth hides them until a deletion brings the count back to four.
        if (mCurrPhotoCollections.size() >= 5) {
            // Each dialog sets only its own buttons, so the null checks let this method serve both
            // the details dialog and the add-photo dialog.
            if (btnTakePhoto != null && mPanelImgBtn != null) {
                btnTakePhoto.setVisibility(View.GONE);
                mPanelImgBtn.setVisibility(View.GONE);
            }
            if(mBtnAddPhoto != null){
                mBtnAddPhoto.setVisibility(View.GONE);
            }
        } else {
            if (btnTakePhoto != null && mPanelImgBtn != null) {
                btnTakePhoto.setVisibility(View.VISIBLE);
                mPanelImgBtn.setVisibility(View.VISIBLE);
            }
            if(mBtnAddPhoto != null){
                mBtnAddPhoto.setVisibility(View.VISIBLE);
            }
        }
    }

    private void renderDestinationImages() {
        // When the files list is empty, nothing here runs, including the receiver image below.
        if (mDestination == null) return;

        if (mDestination.getFiles().size() > 0) {
            mContainerDestinationImageFiles.removeAllViews();

            HorizontalScrollView mHorizontalScrollView = new HorizontalScrollView(getContext());
            mHorizontalScrollView.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                    )
            );

            LinearLayout mLinearLayout = new LinearLayout(getContext());
            mLinearLayout.setPadding(5, 5, 5, 5);
            mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            mLinearLayout.setWeightSum(1f);
            mLinearLayout.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    )
            );
            mHorizontalScrollView.addView(mLinearLayout);

            for (DestinationFileUploads imageFile : mDestination.getFiles()) {
                Log.d("uploads", "[load_image]" + imageFile.getUrl());

                ImageView mImgView = new ImageView(getContext());
                mImgView.setTag(imageFile);
                mImgView.setPadding(8, 8, 8, 8);
                // Picasso fetches each uploaded photo from the image base URL, resizes and
                // center-crops it to 200 by 200, and shows the placeholder while loading and the
                // blank image on error.
                Picasso.get()
                        .load(WolfConstants.ImageBaseUrl(getContext()) + imageFile.getUrl())
                        .resize(200, 200)
                        .placeholder(R.mipmap.ic_fleet)
                        .error(R.mipmap.ic_blank)
                        .centerCrop()
                        .into(mImgView);

                // Tapping a thumbnail opens the full preview through thumbnail_listener, using the
                // DestinationFileUploads tag.
                mImgView.setOnClickListener(thumbnail_listener);
                mLinearLayout.addView(mImgView);

            }

            // The receiver image is appended after the uploaded photos when its URL is non-empty.
            // It opens its preview on a long press, not a tap.
            if (mDestination.getReceiver_imager_url().length() > 0) {
                ImageView mImgViewReceiver = new ImageView(getContext());
                mImgViewReceiver.setPadding(8, 8, 8, 8);
                Picasso.get()
                        .load(WolfConstants.ImageBaseUrl(getContext()) + mDestination.getReceiver_imager_url())
                        .resize(200, 200)
                        .placeholder(R.mipmap.ic_fleet)
                        .error(R.mipmap.ic_blank)
                        .centerCrop()
                        .into(mImgViewReceiver);


                mImgViewReceiver.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        WolfHelper.showImagePreview(getActivity(), WolfConstants.ImageBaseUrl(getContext()) + mDestination.getReceiver_imager_url());
                        return false;
                    }
                });

                mLinearLayout.addView(mImgViewReceiver);
            }

            mContainerDestinationImageFiles.addView(mHorizontalScrollView);
        }

    }

    /**
     * Progress start for the details and add-photo uploads. Raising isSaving here also covers the
     * add-photo path, whose click handler does not raise it.
     */
    @Override
    public void onStartUpload() {
        isSaving = true;

        // The details and add-photo uploads share this dialog. The callbacks below dismiss
        // whichever one was created last. They show their toast and store a failed upload through
        // its context, and ask the host only while attached, as the user may have left the screen.
        progressdialog = new ProgressDialog(getContext());
        progressdialog.setMessage("Saving please wait, Don't close your app...");
        progressdialog.show();
        progressdialog.setCancelable(false);
    }

    /**
     * Clears the busy flag and both upload-kind flags before asking the host to reload, so the
     * refreshed screen is open for new actions.
     */
    @Override
    public void onUploadCompleted(Map mParams) {
        isSaving = false;
        progressdialog.setMessage(WolfConstants.MESSAGES.DESTINATION_SYNC_SUCCESS);
        progressdialog.dismiss();
        Toast.makeText(progressdialog.getContext(), WolfConstants.MESSAGES.DESTINATION_SYNC_SUCCESS, Toast.LENGTH_SHORT).show();

        isSavingDetails = false;
        isSavingPhoto = false;
        if (mListener != null) mListener.onDestinationDetailsRequestUpdate();
    }

    /**
     * Error path for the details and add-photo uploads. The isSavingDetails or isSavingPhoto flag
     * set before the upload picks the store, and mImages holds the URIs that were being sent.
     */
    @Override
    public void OnUploadError(Exception ex, Map mParams, ArrayList<String> mImages) {
        isSaving = false;
        progressdialog.setMessage(WolfHelper.getErrorResponseMessage(getContext(), ex.getMessage()));
        progressdialog.dismiss();
        Toast.makeText(progressdialog.getContext(), WolfHelper.getErrorResponseMessage(progressdialog.getContext(), ex.getMessage()), Toast.LENGTH_LONG).show();

        if (isSavingDetails) {
            try {
                JSONObject mJSONParams = new JSONObject();
                for (String key : (Set<String>) mParams.keySet()) {
                    mJSONParams.put(key, (String) mParams.get(key));
                }

                Log.d(WolfConstants.TAG, "[Destination Details]JSONParams -> " + mJSONParams.toString());

                // A details failure is stored only on status 503 when neither the details params
                // nor the details images are already pending for this destination. A half-stored
                // earlier entry therefore also blocks a new one.
                if (WolfHelper.getErrorResponseStatus(progressdialog.getContext(), ex.getMessage()) == 503 && WolfHelper.getPendingDestinationDetailsSync(progressdialog.getContext(), mDestination) == null && WolfHelper.getPendingDestinationDetailsImagesSync(progressdialog.getContext(), mDestination) == null) {
                    SharedPreferences preference_data = progressdialog.getContext().getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preference_data.edit();
                    String key = WolfHelper.getKeyDestinationDetails(mDestination);
                    String keyImages = WolfHelper.getKeyDestinationDetails_Images(mDestination);

                    // The photo URIs go into a set because SharedPreferences stores string sets,
                    // not lists. Capture order is not kept.
                    Set<String> mImageSet = new HashSet<>();
                    mImageSet.addAll(mImages);

                    editor.putStringSet(keyImages, mImageSet);
                    // The params JSON and the image set are written in one apply, so both keys
                    // land together.
                    editor.putString(key, mJSONParams.toString());
                    editor.apply();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (isSavingPhoto) {
            try {
                JSONObject mJSONParams = new JSONObject();
                for (String key : (Set<String>) mParams.keySet()) {
                    mJSONParams.put(key, (String) mParams.get(key));
                }

                Log.d(WolfConstants.TAG, "[Destination add photo]JSONParams -> " + mJSONParams.toString());

                // Add-photo failures follow the same rule under their own keys: status 503 and no
                // pending add-photo params or images for this destination.
                if (WolfHelper.getErrorResponseStatus(progressdialog.getContext(), ex.getMessage()) == 503 && WolfHelper.getPendingDestinationAddPhotoSync(progressdialog.getContext(), mDestination) == null && WolfHelper.getPendingDestinationAddPhotoImagesSync(progressdialog.getContext(), mDestination) == null) {
                    SharedPreferences preference_data = progressdialog.getContext().getSharedPreferences(WolfConstants.WOLF_PREFERENCE, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preference_data.edit();
                    String key = WolfHelper.getKeyDestinationAddPhoto(mDestination);
                    String keyImages = WolfHelper.getKeyDestinationAddPhoto_Images(mDestination);

                    Set<String> mImageSet = new HashSet<>();
                    mImageSet.addAll(mImages);

                    editor.putStringSet(keyImages, mImageSet);
                    editor.putString(key, mJSONParams.toString());
                    editor.apply();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Both kind flags are cleared whatever happened, so the next upload is classified only by
        // its own click handler.
        isSavingDetails = false;
        isSavingPhoto = false;
        if (mListener != null) mListener.onDestinationDetailsRequestUpdate();
    }

    private class LocationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The fix comes from the "location" extra of the app's own broadcast. If that extra is
            // missing, the stored location becomes null.
            final Location mLocation = intent.getParcelableExtra("location");

            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCurrentLocation = mLocation;
                }
            });
        }
    }
}
