/*
 * Shows a job's drop-off stops on a Google map and lets the user open navigation to a tapped
 * marker. onCreate reads the job from the intent extras and requests the map asynchronously. When
 * the map arrives, onMapReady installs the marker-click handler and calls renderDirections, which
 * places markers and passes the ordered stop list to WolfMapDirectionsManager. The location
 * listener is created in onCreate and stopped in onDestroy. A long press on the status label asks
 * the listener for a fresh location, and the menu opens the job in a bottom sheet.
 */
package com.elvevel.fleet.wolf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.helper.WolfLocationListener;
import com.elvevel.fleet.wolf.helper.WolfMapDirectionsManager;
import com.elvevel.fleet.wolf.models.Destinations;
import com.elvevel.fleet.wolf.models.Jobs;
import com.elvevel.fleet.wolf.views.CustomModalBottomSheet;

import java.util.ArrayList;
import java.util.Locale;

public class MapActivity extends AppCompatActivity implements OnMapReadyCallback {
    protected WolfLocationListener mLocationListener;
    protected SupportMapFragment mapFragment;
    /**
     * Filled from the "job" parcelable extra in onCreate; renderDirections checks it for null
     * before drawing.
     */
    protected Jobs mJob;
    /**
     * Stays null until onMapReady runs, so anything that touches the map must wait for that
     * callback.
     */
    protected GoogleMap mMap;
    protected TextView mLatLng_Status;
    protected CustomModalBottomSheet mBottomSheet;
    /**
     * Set only when a last known location exists at render time, so it can remain null.
     */
    protected Marker me;
    protected Location mPreviousLocation;
    protected float bearing = 0;

    private GoogleMap.OnMarkerClickListener markerClick = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Every marker added in renderDirections is tagged with its own LatLng, including the
            // car marker, so any marker tap offers navigation to that marker's position.
            LatLng point = (LatLng) marker.getTag();

            AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
            builder.setTitle("Navigate to " + marker.getTitle());
            builder.setMessage("Do you want to navigate the direction?");
            // Back presses and taps outside the dialog do not close it; the user must choose Yes
            // or Cancel.
            builder.setCancelable(false);

            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Waze is tried first. If no app handles the waze: link, startActivity
                        // throws and the catch falls back to a generic geo: link. %f writes six
                        // decimals, e.g. 14.5 becomes "14.500000"; Locale.US keeps the dot in any
                        // device language.
                        String uri = String.format(Locale.US, "waze://?ll=%f,%f&navigate=yes", point.latitude, point.longitude);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        startActivity(intent);
                    } catch (Exception ex) {
                        // The geo: URI uses 0,0 as the centre and puts the target coordinates and
                        // the marker title, in parentheses, in the q query.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US, "geo:0,0?q=%f,%f (%s)", point.latitude, point.longitude, marker.getTitle())));
                        startActivity(intent);
                    }
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

            // Returning false lets the map also run its default marker handling, which centres the
            // camera on the marker and shows its info window.
            return false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findFragmentById and findViewById, or both lookups fail.
        setContentView(R.layout.activity_map);

        mJob = getIntent().getExtras().getParcelable("job");

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called later with the map, so renderDirections cannot run from onCreate.
        mapFragment.getMapAsync(this);

        mLatLng_Status = findViewById(R.id.latlng_lbl);
        mLocationListener = new WolfLocationListener(this, null);
        mBottomSheet = new CustomModalBottomSheet();

        mLatLng_Status.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mLocationListener.requestUpdateLocation();
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the listener's location updates once the activity is gone.
        mLocationListener.stopLocationListener();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_view_routes) {
            // The same job is handed to the bottom sheet under the "job" key, which is the key
            // onCreate reads.
            Bundle b = new Bundle();
            b.putParcelable("job", mJob);
            mBottomSheet.setArguments(b);
            mBottomSheet.show(getSupportFragmentManager(), mBottomSheet.getTag());

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.setOnMarkerClickListener(markerClick);
        renderDirections();
    }


    private void renderDirections() {
        if(mMap != null && mJob != null) {

            // Removes the markers from any earlier render so that redrawing does not stack
            // duplicates.
            mMap.clear();

            //Create Marks to location
            ArrayList<LatLng> points = new ArrayList<>();

            // The depot is both the first and the last point. For a job with two destinations,
            // points becomes depot, stop 1, stop 2, depot: four entries in visiting order.
            LatLng vibal = new LatLng(WolfConstants.Vibal_LAT, WolfConstants.VIBAL_LNG);
            points.add(vibal);

            MarkerOptions markerOptions = new MarkerOptions().position(vibal).title("Central Book Depot").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
            mMap.addMarker(markerOptions).setTag(vibal);

            for (Destinations d : mJob.getDestinations()) {
                LatLng point = new LatLng(d.drop_off_lat, d.drop_off_lng);
                points.add(point);
                // Each destination marker is titled with its drop-off address, which the
                // navigation dialog then shows as "Navigate to <address>".
                MarkerOptions markerOptionss = new MarkerOptions().position(point).title(d.getDrop_off_address()).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                mMap.addMarker(markerOptionss).setTag(point);

            }

            ArrayList<LatLng> retpoints = new ArrayList<>();

            // Return trip back to the starting point
            points.add(vibal);

            MarkerOptions markerOptionsret = new MarkerOptions().position(vibal).title("Central Book Depot").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
            // This marker sits at the same position as the first depot marker, so the depot has
            // two overlapping markers.
            mMap.addMarker(markerOptionsret).setTag(vibal);


            // Before the device's first fix there is no last location, and no car to show.
            Location location = mLocationListener.getLastLocation();
            if (location != null) {
                LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());

                // The device's position uses the car drawable instead of the default red pin used
                // for the stops.
                MarkerOptions markerme = new MarkerOptions().position(pos).title("Ako To").icon(BitmapDescriptorFactory.fromResource(R.drawable.car_map_icon));
                me = mMap.addMarker(markerme);
                me.setTag(pos);
            }

            // The manager gets the activity, the map and the full ordered point list, including
            // the return to the depot. No reference to it is kept here.
            WolfMapDirectionsManager directionsManager = new WolfMapDirectionsManager(this, mMap, points);

        }else {
            // Because onMapReady assigns mMap before this call, reaching this branch from that
            // path means the job was missing.
            Toast.makeText(getApplicationContext(), "Job not found!", Toast.LENGTH_SHORT).show();
        }
    }
}
