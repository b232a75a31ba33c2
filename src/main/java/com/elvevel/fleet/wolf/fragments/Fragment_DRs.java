/*
 * Shows the delivery receipts of one destination of a job, checks them before submission, and
 * uploads the receiver's name with the chosen receipts through AsyncFileUploader. The job and
 * destination arrive as parcelable arguments, and the host activity must implement
 * OnFragmentInteractionListener, which receives spoken prompts and requests for a fresh job. The
 * refreshed job comes back through onJobUpdated, which re-renders the list and buttons. A
 * first-time submission that fails with status 503 is stored through WolfHelper under a random
 * collection id. The Sync button, shown while any are stored, resends each one and removes it by
 * that id on success.
 */
package com.elvevel.fleet.wolf.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvevel.fleet.wolf.R;
import com.elvevel.fleet.wolf.adapters.DRListAdapter;
import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.helper.AsyncFileUploader;
import com.elvevel.fleet.wolf.helper.WolfHelper;
import com.elvevel.fleet.wolf.models.Destinations;
import com.elvevel.fleet.wolf.models.Jobs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own DRListAdapter listener and as the upload listener for first-time submissions;
 * Sync retries use separate anonymous listeners.
 */
public class Fragment_DRs extends Fragment implements DRListAdapter.DRListAdapterListener, AsyncFileUploader.AsyncFileUploaderListener{
    /**
     * Set in onAttach and cleared in onDetach; the upload callbacks check it for null because an
     * upload can finish after the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Kept across view recreation: onCreateView inflates and wires it only the first time and
     * returns the same view afterwards.
     */
    protected View mView;
    protected String TAG = "drs";
    /**
     * Replaced by onJobUpdated with the refreshed job, so later status checks read the newest
     * value.
     */
    protected Jobs mJob;
    /**
     * Replaced by updateDestination with the matching destination of the refreshed job; the
     * receipts, ids and stored failures are all read through it.
     */
    protected Destinations mDestination;

    /*Listviews*/
    protected ListView mListViewDRs;

    /*Buttons*/
    protected Button mBtnSubmitDRs;

    protected DRListAdapter mDRAdapter;
    /**
     * Image paths handed to the uploader as attachments; a new empty list is made before and after
     * each first-time upload and when the dialog is closed.
     */
    protected ArrayList<String> mSignatureCollections;

    protected Button mBtnSync;

    protected String signatureFilePath = "";
    /**
     * Holds the trimmed receiver name between reading the dialog and building the upload map;
     * cleared once the upload starts or the dialog is closed.
     */
    protected String recevierName = "";
    /**
     * Progress dialog for first-time submissions only, created in onStartUpload and dismissed by
     * this fragment's result callbacks.
     */
    protected ProgressDialog progressdialog;

    /*Refresh layout*/
    protected SwipeRefreshLayout mSwipeRefresh;

    private Dialog dlgSignature;

    /**
     * The keys jobs and destinations must match the ones onCreate reads back.
     */
    public static Fragment_DRs newInstance(Jobs jobs, Destinations destinations){
        Fragment_DRs fragment_drs = new Fragment_DRs();
        Bundle args = new Bundle();
        args.putParcelable("jobs", jobs);
        args.putParcelable("destinations", destinations);
        fragment_drs.setArguments(args);
        return fragment_drs;
    }

    /**
     * Hides both buttons while a refresh runs; renderDetails decides their visibility again once
     * onJobUpdated arrives.
     */
    public void onJobUpdateStarted() {
        mSwipeRefresh.setRefreshing(true);
        mBtnSync.setVisibility(View.GONE);
        mBtnSubmitDRs.setVisibility(View.GONE);
    }

    public void onJobUpdated(Jobs job) {
        mJob = job;
        mSwipeRefresh.setRefreshing(false);
        updateDestination(job);
        renderDetails();
    }

    /**
     * Only stops the spinner, so buttons hidden by onJobUpdateStarted stay hidden until a later
     * renderDetails.
     */
    public void onJobUpdateError(Exception e) {
        mSwipeRefresh.setRefreshing(false);
    }

    /**
     * Picks the destination with the same id out of the refreshed job; when none matches, the old
     * mDestination is kept.
     */
    private void updateDestination(Jobs job){
        for(Destinations destination : job.getDestinations()){
            if(mDestination.getId() == destination.getId()){
                mDestination = destination;
                break;
            }
        }
    }

    @Override
    public void onDRItemChanged() {
        // Re-measures the list after an adapter change so its fixed height still fits every row.
        setDRListViewHeightBasedOnChildren(mListViewDRs);
    }


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            mJob = getArguments().getParcelable("jobs");
            mDestination = getArguments().getParcelable("destinations");
        }

        mSignatureCollections = new ArrayList<String>();

        boolean wts_filipino = WolfHelper.isTTSFilipino(getContext());
        // The language follows the TTS setting; with 3 receipts the English text is "You have 3
        // delivery receipts."
        String tts_message = wts_filipino ? "Mayroon ka na dala delivery receipts na " + mDestination.getDeliveryReceipts().size() : "You have "+ mDestination.getDeliveryReceipts().size() +" delivery receipts.";
        mListener.onDRsSpeak(tts_message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(mView == null){
            mView = inflater.inflate(R.layout.fragment_drs, container, false);
            initViews();
        }
        // Reset on every view creation, even when the cached view is returned.
        mSignatureCollections = new ArrayList<String>();
        return mView;
    }


    private void initViews(){

        mBtnSubmitDRs = mView.findViewById(R.id.btn_submit_dr);
        mBtnSubmitDRs.setOnClickListener(onButtonSubmitDRClicked);

        mBtnSync = mView.findViewById(R.id.btn_dr_sync);
        mBtnSync.setOnClickListener(onSyncClicked);

        mSwipeRefresh = mView.findViewById(R.id.dr_refresh_layout);
        // Pulling down asks the host for a fresh job; the result returns through onJobUpdated.
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mListener.onDRsRequestUpdate();
            }
        });

        mListViewDRs = mView.findViewById(R.id.listview_drs);
        renderDetails();
    }

    private void renderDetails(){
        // A new adapter is built on each render and filled from the current destination's
        // receipts.
        mDRAdapter = new DRListAdapter(getContext(), this);
        mListViewDRs.setAdapter(mDRAdapter);
        mDRAdapter.updateDRList(mDestination.getDeliveryReceipts());
        setDRListViewHeightBasedOnChildren(mListViewDRs);


        // Status 7 hides the submit button
        mBtnSubmitDRs.setVisibility(WolfHelper.isAllDRsProcessed(mDestination.getDeliveryReceipts()) || mJob.getStatus() == 7 ? View.GONE : View.VISIBLE);
        // Sync shows only while WolfHelper holds at least one stored failed submission for this
        // destination.
        mBtnSync.setVisibility(new WolfHelper().getFailedDRs(getContext(), mDestination).length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at once here rather than later at the
        // first prompt.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Checks the adapter's summary before opening the dialog: every receipt must be selected and
     * every refused one must have remarks. Each failure shows a toast, speaks a prompt and stops.
     */
    private View.OnClickListener onButtonSubmitDRClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try{
                // A missing is_selectedall or is_remarks_completed field throws JSONException,
                // which the catch below only logs, so nothing happens on screen.
                JSONObject dritems = mDRAdapter.getDRitems();
                Log.d("dritems", dritems.toString());

                boolean is_all_selected = dritems.getBoolean("is_selectedall");
                boolean is_remarks_complete = dritems.getBoolean("is_remarks_completed");

                if(!is_all_selected){
                    Toast.makeText(getContext(), "Some DR(s) not selected.", Toast.LENGTH_SHORT).show();
                    boolean wts_filipino = WolfHelper.isTTSFilipino(getContext());
                    String tts_message = wts_filipino ? "May mga delivery receipts na hindi pa napipili." : "Some delivery receipts not selected.";

                    mListener.onDRsSpeak(tts_message);
                    return;
                }

                if(!is_remarks_complete){
                    Toast.makeText(getContext(), "All Refused DR(s) must have a remarks.", Toast.LENGTH_SHORT).show();

                    boolean wts_filipino = WolfHelper.isTTSFilipino(getContext());
                    String tts_message = wts_filipino ? "Lahat ng hindi tinanggap na delivery receipts ay mayroon dapat remarks." : "All Refused delivery receipts must have a remarks.";
                    mListener.onDRsSpeak(tts_message);
                    return;
                }

                showSignatureModal();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    };


    private void showSignatureModal(){
        // Not cancelable, so the dialog closes only through Ok or Close.
        AlertDialog.Builder dlgSignatureBuilder = new AlertDialog.Builder(getContext(), R.style.AppTheme);
        dlgSignatureBuilder.setIcon(R.drawable.fleet_logo);
        dlgSignatureBuilder.setTitle("Receiver Signature");
        dlgSignatureBuilder.setCancelable(false);

        LinearLayout mLayout = new LinearLayout(getContext());
        final EditText mEdtxtReceiverName = new EditText(getContext());
        mEdtxtReceiverName.setSingleLine(true);
        mEdtxtReceiverName.setMaxLines(1);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.addView(mEdtxtReceiverName);

        dlgSignatureBuilder.setView(mLayout);
        // Ok re-reads the adapter and repeats both checks without speech, then requires a
        // non-empty trimmed name, so a name of only spaces fails. AlertDialog closes after a
        // button handler returns, so a failed check also closes the dialog and the user starts
        // again from Submit.
        dlgSignatureBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try{
                    JSONObject dritems = mDRAdapter.getDRitems();

                    boolean is_all_selected = dritems.getBoolean("is_selectedall");
                    boolean is_remarks_complete = dritems.getBoolean("is_remarks_completed");
                    JSONObject selected_delivery = dritems.getJSONObject("dr_items");

                    recevierName = mEdtxtReceiverName.getText().toString().trim();

                    if(!is_all_selected){
                        Toast.makeText(getContext(), "Some DR(s) not selected.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if(!is_remarks_complete){
                        Toast.makeText(getContext(), "All Refused DR(s) must have a remarks.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if(recevierName.length() == 0){
                        Toast.makeText(getContext(), "Receiver name is required!", Toast.LENGTH_SHORT).show();
                        return;
                    }


                    // The URL joins the base URL with the destination's job id and own id; it is
                    // also put into the map so a stored 503 failure keeps the address that Sync
                    // later sends to.
                    String upload_url = WolfConstants.BaseUrl(getContext())+"/api/jobs/"+mDestination.getJob_id()+"/destination/"+mDestination.getId()+"/receiver-signature";
                    Map<String, String> map = new HashMap<String, String>(2);
                    map.put("receiver_name", recevierName);
                    map.put("received_date", WolfConstants.getCurrentDateTime());
                    map.put("delivered_drs", selected_delivery.toString());
                    // A fresh random id per submission; OnUploadError stores the failure under it
                    // and a successful retry removes it by the same id.
                    map.put("collection_uid", UUID.randomUUID().toString());
                    map.put("upload_url", upload_url);

                    // The list handed to the uploader is new and empty, and the field is pointed
                    // at another new list afterwards, so this fragment does not reuse it.
                    mSignatureCollections = new ArrayList<String>();
                    AsyncFileUploader uploader = new AsyncFileUploader(getContext());
                    uploader.uploadFile(upload_url, map, mSignatureCollections, Fragment_DRs.this);

                    signatureFilePath = "";
                    recevierName = "";
                    mSignatureCollections = new ArrayList<String>();

                    // Hidden once the upload starts so the same receipts are not sent twice from
                    // this screen; the next renderDetails decides it again.
                    mBtnSubmitDRs.setVisibility(View.GONE);

                }catch(Exception ex){
                    ex.printStackTrace();
                    Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }).setNeutralButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Close clears the pending name, path and attachments so the next dialog starts
                // empty.
                recevierName = "";
                signatureFilePath = "";
                mSignatureCollections = new ArrayList<>();
                dialog.dismiss();
            }
        });

        dlgSignature = dlgSignatureBuilder.create();
        dlgSignature.show();

        boolean wts_filipino = WolfHelper.isTTSFilipino(getContext());
        String tts_message = wts_filipino ? "Ilagay ang pangalan ng tumanggap ng iyong delivery kasama pati ang kaniyang pirma." : "Fill up receiver's name together with a signature.";
        mListener.onDRsSpeak(tts_message);
    }




    /**
     * Sizes the list to show all rows at once: each row is built by the adapter, measured without
     * limits and summed, then the dividers between rows are added. Returns early until the first
     * render has made an adapter.
     */
    private void setDRListViewHeightBasedOnChildren(ListView listView) {
        if(mDRAdapter == null){
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < mDRAdapter.getCount(); i++) {
            View listItem = mDRAdapter.getView(i, null, listView);
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // With 3 rows of 120 pixels and a 2-pixel divider: 360 + 2 × (3 − 1) = 364. With no rows
        // the height is the divider height negated, e.g. −2.
        params.height = totalHeight + (listView.getDividerHeight() * (mDRAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Implemented by the host activity: onDRsRequestUpdate asks for a fresh job and onDRsSpeak
     * receives text to speak.
     */
    public interface OnFragmentInteractionListener {
        void onDRsRequestUpdate();
        void onDRsSpeak(String message);
    }


    private View.OnClickListener onSyncClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            syncFailedDRs();
        }
    };

    /**
     * Resends every failed submission stored for this destination, one uploader per record, each
     * with its own progress dialog and result handling.
     */
    private void syncFailedDRs(){
        try
        {
            JSONArray failed_drs = new WolfHelper().getFailedDRs(getContext(), mDestination);
            for(int x = 0; x < failed_drs.length(); x++)
            {
                JSONObject mObject = failed_drs.getJSONObject(x);
                String upload_url = mObject.getString("upload_url");
                String collection_uid = mObject.getString("collection_uid");
                String receiver_name = mObject.getString("receiver_name");
                String received_date = mObject.getString("received_date");
                // The stored record's selected_drs field is sent under the delivered_drs key that
                // a first-time submission uses.
                String delivered_drs = mObject.getString("selected_drs");
                ArrayList<String> imageList = new ArrayList<String>();

                // The stored image paths become the attachments of the retry.
                JSONArray image_collections = mObject.getJSONArray("image_collections");
                for(int y = 0; y < image_collections.length(); y++)
                {
                    imageList.add(image_collections.getString(y));
                }

                Map<String, String> map = new HashMap<String, String>(2);
                map.put("receiver_name", receiver_name);
                map.put("received_date", received_date);
                map.put("delivered_drs", delivered_drs);
                map.put("collection_uid", collection_uid);
                map.put("upload_url", upload_url);

                AsyncFileUploader uploader = new AsyncFileUploader(getContext());
                // Uploads start one after another without waiting, so several retries can be in
                // flight at once.
                uploader.uploadFile(upload_url, map, imageList, new AsyncFileUploader.AsyncFileUploaderListener(){
                    // Every retry keeps its own dialog here, so each one is dismissed by its own
                    // result.
                    private ProgressDialog progressdialog;

                    @Override
                    public void onStartUpload() {
                        progressdialog = new ProgressDialog(getContext());
                        progressdialog.setMessage("Saving please wait, Don't close your app...");
                        progressdialog.show();
                        progressdialog.setCancelable(false);
                    }

                    @Override
                    public void onUploadCompleted(Map data) {
                        progressdialog.setMessage("DR successfully completed.");
                        progressdialog.dismiss();
                        Toast.makeText(progressdialog.getContext(), "DR successfully completed.", Toast.LENGTH_SHORT).show();

                        try{
                            JSONObject jsonParams = new JSONObject();
                            for (String key : (Set<String>) data.keySet())
                            {
                                jsonParams.put(key, (String) data.get(key));
                            }
                            Log.d(WolfConstants.TAG, "[DRs]JSONParams -> " + jsonParams.toString());

                            // The stored record is found by the collection_uid in the result map;
                            // a missing key throws JSONException, which is only logged, and the
                            // record then stays stored.
                            new WolfHelper().removeSyncedDR(progressdialog.getContext(), mDestination, jsonParams.getString("collection_uid"));
                        }catch (JSONException ex){
                            ex.printStackTrace();
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }

                        // Refreshes after each retry, so the list and the Sync button follow the
                        // records that remain.
                        if (mListener != null) mListener.onDRsRequestUpdate();
                    }

                    @Override
                    public void OnUploadError(Exception e, Map data, ArrayList<String> image_collections) {
                        progressdialog.setMessage(WolfHelper.getErrorResponseMessage(getContext(), e.getMessage()));
                        progressdialog.dismiss();
                        Toast.makeText(progressdialog.getContext(), WolfHelper.getErrorResponseMessage(progressdialog.getContext(), e.getMessage()), Toast.LENGTH_LONG).show();

                        if (mListener != null) mListener.onDRsRequestUpdate();
                    }
                });
            }

            // Hidden as soon as the uploads start, not when they finish; a later render shows it
            // again if any records remain.
            mBtnSync.setVisibility(View.GONE);
        }catch(JSONException ex){
            ex.printStackTrace();
            Toast.makeText(getContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStartUpload() {
        // The user cannot cancel it; only the result callbacks dismiss it.
        progressdialog = new ProgressDialog(getContext());
        progressdialog.setMessage("Saving please wait, Don't close your app...");
        progressdialog.show();
        progressdialog.setCancelable(false);
    }

    /**
     * A first-time submission was never stored, so nothing is removed here; the host is simply
     * asked to refresh. The toast and the stored submission below go through the dialog's
     * context, and the host is only asked while attached, as the user may have left the screen.
     */
    @Override
    public void onUploadCompleted(Map data) {
        // The message set just before dismissal is not shown; the toast carries the result.
        progressdialog.setMessage("DR successfully completed.");
        progressdialog.dismiss();
        Toast.makeText(progressdialog.getContext(), "DR successfully completed.", Toast.LENGTH_SHORT).show();
        if (mListener != null) mListener.onDRsRequestUpdate();
    }

    @Override
    public void OnUploadError(Exception e, Map data, ArrayList<String> image_collections) {
        progressdialog.setMessage(WolfHelper.getErrorResponseMessage(getContext(), e.getMessage()));
        progressdialog.dismiss();
        Toast.makeText(progressdialog.getContext(), WolfHelper.getErrorResponseMessage(progressdialog.getContext(), e.getMessage()), Toast.LENGTH_LONG).show();
        int status_code = WolfHelper.getErrorResponseStatus(getContext(), e.getMessage());

        if(status_code == 503) {
            try{
                // Copies the uploader's map into JSON so each field can be read by name; a missing
                // field throws JSONException, which is only logged, and nothing is stored.
                JSONObject jsonParams = new JSONObject();
                for (String key : (Set<String>) data.keySet())
                {
                    jsonParams.put(key, (String) data.get(key));
                }
                Log.d(WolfConstants.TAG, "[DR sync error]JSONParams -> " + jsonParams.toString());

                // Stored with its attachments and the same collection_uid, so a later successful
                // Sync can remove exactly this record.
                new WolfHelper().setFailedDR(progressdialog.getContext(), mDestination
                        , jsonParams.getString("upload_url")
                        , jsonParams.getString("receiver_name")
                        , jsonParams.getString("received_date")
                        , jsonParams.getString("delivered_drs")
                        , image_collections
                        , jsonParams.getString("collection_uid"));
            }catch (JSONException ex){
                ex.printStackTrace();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }

        // Refreshes in every case, so a stored 503 failure makes the Sync button appear on the
        // next render.
        if (mListener != null) mListener.onDRsRequestUpdate();
    }
}
