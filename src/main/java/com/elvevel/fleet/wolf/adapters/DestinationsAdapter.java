/*
 * Lists a job's destinations, each row showing a status icon, a compass and distance, sync buttons
 * for pending uploads, and a cancel button. Shared state is the destination list, the job status,
 * the isJobUpdating flag and the last broadcast location. Every change to any of them calls
 * notifyDataSetChanged so getView rebinds each row. The constructor registers a location receiver
 * on the given context, and the caller must end it with unregisterReceiver. A sync click disables
 * its button and hands it to the listener; the next redraw sets it back from isJobUpdating.
 */
package com.elvevel.fleet.wolf.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvevel.fleet.wolf.R;
import com.elvevel.fleet.wolf.helper.WolfHelper;
import com.elvevel.fleet.wolf.models.Destinations;
import com.elvevel.fleet.wolf.views.CustomDestinationPathOnListImageView;
import com.elvevel.fleet.wolf.views.CustomDistanceOnListTextView;

import java.util.ArrayList;
import java.util.List;

public class DestinationsAdapter extends BaseAdapter {

    protected Context mContext;
    protected DestinationAdapterListener mListener;
    /**
     * The module type and the job status are read only to decide whether the cancel button shows.
     */
    protected int mModuleType, mJobStatus;
    protected ArrayList<Destinations> destinations = new ArrayList<Destinations>();
    protected LayoutInflater mInflater;
    /**
     * While true, every row shows its progress bar and its sync buttons are disabled.
     */
    protected boolean isJobUpdating = false;

    /**
     * This is null until the first broadcast, and until then getView gives the compass and
     * distance views no location.
     */
    protected Location mLocation;
    /**
     * This field is overwritten on each getView call, so it is only meaningful within one bind.
     */
    protected ViewHolder holder;
    protected LocationChangedBroadcastReceiver mLocationChangedReceiver;

    /**
     * Registers the location receiver as soon as the adapter is built, using the given context,
     * until unregisterReceiver.
     */
    public DestinationsAdapter(Context context, int moduleType, DestinationAdapterListener listener) {
        mModuleType = moduleType;
        mContext = context;
        mListener = listener;
        mInflater = LayoutInflater.from(mContext);

        // Location Changed Broadcast Receiver
        IntentFilter lFilter = new IntentFilter(
                "com.elvevel.fleet.wolf.broadcast.LOCATION_CHANGED");
        lFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mLocationChangedReceiver = new LocationChangedBroadcastReceiver();
        context.registerReceiver(mLocationChangedReceiver, lFilter);
    }

    /**
     * Must be called once with the same context. Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    public void unregisterReceiver() {
        mContext.unregisterReceiver(mLocationChangedReceiver);
    }

    /**
     * A null list becomes an empty one, so getCount never meets null.
     */
    public void updateDestinations(ArrayList<Destinations> destinations, int jobStatus) {
        if(destinations != null) {
            this.destinations = destinations;
        } else {
            this.destinations = new ArrayList<Destinations>();
        }
        this.mJobStatus = jobStatus;
        notifyDataSetChanged();
    }

    /**
     * The flag is applied only inside getView, so the list has to be redrawn for rows to pick it
     * up.
     */
    public void updateProgressStatus(boolean isUpdating){
        this.isJobUpdating = isUpdating;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return destinations.size();
    }

    @Override
    public Destinations getItem(int position) {
        return destinations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return destinations.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Destinations mDestination = this.destinations.get(position);

        // The ViewHolder is built once per inflated row and kept as its tag, so recycled rows skip
        // findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.custom_list_routes, null);
            holder = new ViewHolder();
            holder.mImageStatus = convertView
                    .findViewById(R.id.route_img_status);
            holder.mImageCompass = convertView
                    .findViewById(R.id.img_destination_compass);
            holder.mTxtRouteName = convertView
                    .findViewById(R.id.route_list_name);
            holder.mTxtRouteAddress = convertView
                    .findViewById(R.id.route_list_address);
            holder.mTxtRouteDistance = convertView
                    .findViewById(R.id.route_distance);
            holder.mTxtRouteNoDetails = convertView
                    .findViewById(R.id.route_list_no_details);
            holder.mTxtRouteApprovalSupervisor = convertView
                    .findViewById(R.id.route_list_manual_trigger);
            holder.mTxtRoutePendingDRSync = convertView
                    .findViewById(R.id.route_list_pending_dr);
            holder.mTxtNotProcessedDRs = convertView
                    .findViewById(R.id.not_processed_dr_notif);
            holder.mBtnCancel = convertView.findViewById(R.id.cancel_destination);
            holder.mProgressBarUpdate = convertView.findViewById(R.id.progress_destination_update);
            holder.mBtnSyncPhoto = convertView.findViewById(R.id.btn_sync_destination_photo);
            holder.mBtnSyncArrive = convertView.findViewById(R.id.btn_sync_destination_arrive);
            holder.mBtnSyncDepart = convertView.findViewById(R.id.btn_sync_destination_depart);
            holder.mBtnSyncDestinationDetails = convertView.findViewById(R.id.btn_sync_destination_details);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The destination is set on every bind, but the location is set only at the end, and only
        // once one is known.
        holder.mImageCompass.setDestination(mDestination);
        holder.mTxtRouteDistance.setDestination(mDestination);

        // Status 0 gives the navigation icon, 1 or 8 the checked icon, and 6 or 7 the arrived
        // icon. Any other value, for example 3, gives the clear icon.
        int statusIcon = R.drawable.nav32;
        if (mDestination.getStatus() == 0) {
            statusIcon = R.drawable.nav32;
        } else if (mDestination.getStatus() == 1
                || mDestination.getStatus() == 8) {
            statusIcon = R.drawable.checked_32;
        } else if (mDestination.getStatus() == 6
                || mDestination.getStatus() == 7) {
            statusIcon = R.drawable.arrived_icon;
        } else {
            statusIcon = R.drawable.quantum_ic_clear_grey600_24;
        }
        holder.mImageStatus.setImageResource(statusIcon);


        holder.mProgressBarUpdate.setVisibility(isJobUpdating?View.VISIBLE:View.GONE);


        // The tag passes the destination to the shared click listener. Enabling from isJobUpdating
        // here turns a button that a click disabled back on at the next redraw.
        holder.mBtnSyncPhoto.setTag(mDestination);
        holder.mBtnSyncPhoto.setOnClickListener(onSyncPhoto_Clicked);
        holder.mBtnSyncPhoto.setEnabled(!isJobUpdating);
        // The button shows when either a pending photo record or a pending photo-images record is
        // non-null.
        holder.mBtnSyncPhoto.setVisibility(
                WolfHelper.getPendingDestinationAddPhotoSync(mContext, mDestination) != null ||
                WolfHelper.getPendingDestinationAddPhotoImagesSync(mContext, mDestination) != null ?
                View.VISIBLE : View.GONE
        );

        holder.mBtnSyncArrive.setTag(mDestination);
        holder.mBtnSyncArrive.setOnClickListener(onSyncArrive_Clicked);
        holder.mBtnSyncArrive.setEnabled(!isJobUpdating);
        holder.mBtnSyncArrive.setVisibility(
                WolfHelper.getPendingAutoArriveSync(mContext, mDestination) != null ? View.VISIBLE : View.GONE
        );

        holder.mBtnSyncDepart.setTag(mDestination);
        holder.mBtnSyncDepart.setOnClickListener(onSyncDepart_Clicked);
        holder.mBtnSyncDepart.setEnabled(!isJobUpdating);
        holder.mBtnSyncDepart.setVisibility(
                WolfHelper.getPendingAutoDepartSync(mContext, mDestination) != null ? View.VISIBLE : View.GONE
        );

        holder.mBtnSyncDestinationDetails.setTag(mDestination);
        holder.mBtnSyncDestinationDetails.setOnClickListener(onSyncDestinationDetails_Clicked);
        holder.mBtnSyncDestinationDetails.setEnabled(!isJobUpdating);
        // The button is hidden only when both the details record and the details-images record are
        // null.
        holder.mBtnSyncDestinationDetails.setVisibility(
                WolfHelper.getPendingDestinationDetailsSync(mContext, mDestination) == null &&
                WolfHelper.getPendingDestinationDetailsImagesSync(mContext, mDestination) == null ?
                View.GONE: View.VISIBLE
        );

        boolean isShowBtnCancel = true;

        // Cancel shows only when the module type is not 1, the destination status is 0 and the job
        // status is 6. Module 2, status 0 and job 6 show it; changing the job status to 5 hides
        // it.
        if(mModuleType != 1 &&
                mDestination.getStatus() == 0 &&
                this.mJobStatus == 6){
            isShowBtnCancel = true;
        }else{
            isShowBtnCancel = false;
        }

        holder.mBtnCancel.setVisibility(isShowBtnCancel ? View.VISIBLE : View.GONE);
        holder.mBtnCancel.setTag(mDestination);
        holder.mBtnCancel.setOnClickListener(onCancel_Clicked);
        holder.mTxtRouteName.setText(mDestination.getName());

        holder.mTxtRouteAddress.setText(mDestination.getDrop_off_address());
        // Shown for a destination that has left status 0 and whose remarks equal "----", ignoring
        // case.
        holder.mTxtRouteNoDetails
                .setVisibility((mDestination.getStatus() != 0 && mDestination
                        .getRemarks().equalsIgnoreCase("----")) ? View.VISIBLE : View.GONE);
        // Shown when getFailedDRs returns a non-empty result, and a new WolfHelper is built on
        // every bind.
        holder.mTxtRoutePendingDRSync.setVisibility(new WolfHelper().getFailedDRs(mContext,mDestination).length()>0?View.VISIBLE:View.GONE);

        holder.mTxtRouteApprovalSupervisor
                .setVisibility((mDestination.getStatus() == 7 || mDestination
                        .getStatus() == 8) ? View.VISIBLE : View.GONE);

        //update unloaded DR list
        List<String> mUnloadedDR = WolfHelper.notProcessedDRs(mDestination.getDeliveryReceipts());
        // Joins the receipts' tracking numbers with ", ". Two receipts give "Unprocessed DR(s):
        // <first>, <second>".
        String unloadedRDs = mUnloadedDR.size() > 0 ? TextUtils.join(", ",mUnloadedDR) : "";
        // With no unprocessed receipts the text still becomes "Unprocessed DR(s): " but stays
        // hidden.
        holder.mTxtNotProcessedDRs.setVisibility(mUnloadedDR.size() > 0 ? View.VISIBLE: View.GONE);
        holder.mTxtNotProcessedDRs.setText( String.format( "Unprocessed DR(s): %s", unloadedRDs) );

        /*
         * Update compass direction and distance
         */
        if (mLocation != null) {
            holder.mTxtRouteDistance.setLocation(mLocation);
            holder.mImageCompass.setLocation(mLocation);
        }

        return convertView;
    }

    /**
     * Holds the row's views so a recycled row is rebound without fresh lookups.
     */
    static class ViewHolder {
        protected ImageView mImageStatus;
        protected CustomDestinationPathOnListImageView mImageCompass;
        protected TextView mTxtRouteName;
        protected TextView mTxtRouteAddress;
        protected TextView mTxtRouteNoDetails;
        protected TextView mTxtRoutePendingDRSync;
        protected CustomDistanceOnListTextView mTxtRouteDistance;
        protected TextView mTxtRouteApprovalSupervisor;
        protected TextView mTxtNotProcessedDRs;
        protected ImageButton mBtnCancel;
        protected ProgressBar mProgressBarUpdate;
        protected Button mBtnSyncPhoto;
        protected Button mBtnSyncArrive;
        protected Button mBtnSyncDepart;
        protected Button mBtnSyncDestinationDetails;
    }

    /**
     * Every sync callback gets the clicked button, which is already disabled, so the host can turn
     * it back on when its work ends.
     */
    public interface DestinationAdapterListener {
        void onCancelDestination(View v, Destinations mDestination);
        void onSyncDestinationPhoto(View v, Destinations mDestination, Button mButton);
        void onSyncDestinationArrive(View v, Destinations mDestination, Button mButton);
        void onSyncDestinationDepart(View v, Destinations mDestination, Button mButton);
        void onSyncDestinationDetails(View v, Destinations mDestination, Button mButton);
    }

    /**
     * Unlike the sync buttons, cancel is not disabled before its callback.
     */
    private View.OnClickListener onCancel_Clicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Destinations tag = (Destinations) v.getTag();
            mListener.onCancelDestination(v, tag);
        }
    };

    private View.OnClickListener onSyncPhoto_Clicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Destinations tag = (Destinations) v.getTag();
            Button button = (Button) v;
            // Disabling before the callback blocks repeat taps until the host or a redraw enables
            // the button again.
            button.setEnabled(false);
            mListener.onSyncDestinationPhoto(v, tag, button);
        }
    };

    private View.OnClickListener onSyncArrive_Clicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Destinations tag = (Destinations) v.getTag();
            Button button = (Button) v;
            button.setEnabled(false);
            mListener.onSyncDestinationArrive(v, tag, button);
        }
    };

    private View.OnClickListener onSyncDepart_Clicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Destinations tag = (Destinations) v.getTag();
            Button button = (Button) v;
            button.setEnabled(false);
            mListener.onSyncDestinationDepart(v, tag, button);
        }
    };

    private View.OnClickListener onSyncDestinationDetails_Clicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Destinations tag = (Destinations) v.getTag();
            Button button = (Button) v;
            button.setEnabled(false);
            mListener.onSyncDestinationDetails(v, tag, button);
        }
    };

    /**
     * onReceive runs on the main thread because registration passed no handler. A broadcast
     * without a "location" extra sets mLocation to null, and rows then keep the location they were
     * last given.
     */
    private class LocationChangedBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            mLocation = intent
                    .getParcelableExtra("location");
            notifyDataSetChanged();
        }
    }

}
