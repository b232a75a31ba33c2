/*
 * A bottom-sheet dialog fragment that lists a job's destinations as a timeline and offers
 * navigation to one when its row is tapped. setupDialog reads the job from the fragment arguments
 * under the key "job", inflates the layout and builds the timeline rows. The click listener then
 * indexes back into the same destination list by row position, so rows must stay in list order.
 * Confirming the dialog launches a navigation URI, and falls back to a generic geo URI if that
 * launch throws.
 */
package com.elvevel.fleet.wolf.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.elvevel.fleet.wolf.R;
import com.elvevel.fleet.wolf.models.Destinations;
import com.elvevel.fleet.wolf.models.Jobs;

import java.util.ArrayList;
import java.util.Locale;

import org.qap.ctimelineview.TimelineRow;
import org.qap.ctimelineview.TimelineViewAdapter;

public class CustomModalBottomSheet extends BottomSheetDialogFragment {

    /**
     * Set in setupDialog; both the timeline and the click listener read its destination list.
     */
    protected Jobs mJob;

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        Bundle args = getArguments();
        // The arguments must hold a parcelable under "job"; no default job is used.
        mJob = args.getParcelable("job");

        View contentView = View.inflate(getContext(), R.layout.custom_modal_bottomsheet, null);
        dialog.setContentView(contentView);
        this.renderRoutesView(contentView);
    }

    private void renderRoutesView(View view) {
        ArrayList<TimelineRow> timelineData = new ArrayList<>();
        // A null or empty list leaves timelineData empty, so the list shows no rows and no click
        // can reach the listener.
        if (mJob.getDestinations() != null && mJob.getDestinations().size() > 0) {
            for (Destinations destination : mJob.getDestinations()) {
                TimelineRow row = new TimelineRow(destination.getId());
                row.setTitle(destination.getName());
                row.setDescription(destination.getDrop_off_address());

                // Status 0 gets the navigation icon; any other status, such as 1, gets the checked
                // icon.
                int icon = destination.getStatus() == 0 ? R.drawable.nav32 : R.drawable.checked_32;
                row.setImage(BitmapFactory.decodeResource(getResources(), icon));
                // Every colour on the row is opaque black (alpha 255, RGB 0,0,0).
                row.setBellowLineColor(Color.argb(255, 0, 0, 0));
                row.setBellowLineSize(4);
                row.setImageSize(30);
                row.setBackgroundColor(Color.argb(255, 0, 0, 0));
                row.setBackgroundSize(40);
                row.setDateColor(Color.argb(255, 0, 0, 0));
                row.setTitleColor(Color.argb(255, 0, 0, 0));
                row.setDescriptionColor(Color.argb(255, 0, 0, 0));
                timelineData.add(row);
            }
        }
        // The adapter gets the application context rather than the fragment's, together with the
        // rows built above.
        TimelineViewAdapter timelineViewAdapter = new TimelineViewAdapter(getActivity().getApplicationContext(), 0, timelineData, false);
        ListView timelineListView = view.findViewById(R.id.timeline_listView);
        timelineListView.setOnItemClickListener(onDestination_clicked);
        timelineListView.setAdapter(timelineViewAdapter);
    }

    private AdapterView.OnItemClickListener onDestination_clicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Position i equals the list index because one row was added per destination, in list
            // order, with none skipped.
            final Destinations destination = mJob.getDestinations().get(i);
            final LatLng point = new LatLng(destination.getDrop_off_lat(), destination.getDrop_off_lng());

            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setTitle("Navigate to " + destination.getDrop_off_address());
            dialog.setMessage("Do you want to navigate the direction?");
            // The dialog can only be closed with Yes or Cancel, not with back or an outside tap.
            dialog.setCancelable(false);
            dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent;

                    // Try Waze first, fall back to a generic geo intent if it is not available
                    try {
                        // Locale.ENGLISH keeps a dot as the decimal separator, so a latitude of
                        // 59.9139 formats as "59.913900" even in locales that use a comma.
                        String strUri = String.format(Locale.ENGLISH, "waze://?ll=%f,%f&navigate=yes", point.latitude, point.longitude);
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri));
                        startActivity(intent);

                    } catch (Exception e) {
                        // If the first launch throws, for example because no app handles that
                        // scheme, this geo URI puts the point and the address label in the query,
                        // e.g. "geo:0,0?q=59.913900,10.752200 (<drop-off address>)".
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ENGLISH, "geo:0,0?q=%f,%f (%s)", point.latitude, point.longitude, destination.getDrop_off_address())));
                        startActivity(intent);
                    }
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).create().show();
        }
    };
}
