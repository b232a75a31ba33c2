/*
 * Lets a user look up a job by a typed or scanned code, then opens FragmentActivity with it. A
 * lookup fetches the job from the server with WolfHttpGet, and JobsParser stores the reply
 * locally. The job is then read back from DB_Jobs, its code is saved in preferences and the
 * Firebase token is sent to the server for it. On start, a job code already held in preferences
 * skips the search screen entirely. A long press on the logo edits the server URLs, timezone and
 * voice setting. mJob, isProgressLoading and qrDialog are shared between the request callbacks and
 * the UI handlers.
 */
package com.elvevel.fleet.wolf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.Result;
import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.database.DB_Jobs;
import com.elvevel.fleet.wolf.fragments.ScannerFragment;
import com.elvevel.fleet.wolf.helper.WolfHelper;
import com.elvevel.fleet.wolf.helper.WolfHttpGet;
import com.elvevel.fleet.wolf.models.Jobs;
import com.elvevel.fleet.wolf.parser.JobsParser;

import org.json.JSONException;

/**
 * Acts as its own WolfHttpGet listener for job lookups, and as the listener that receives scan
 * results from the scanner fragment.
 */
public class SearchActivity extends AppCompatActivity implements WolfHttpGet.WolfHttPGetListener, ScannerFragment.OnFragmentInteractionListener {
    protected TextView mTxtVersionNumber, mTxtBuildNumber;
    protected EditText mSearch;
    protected Button mBtnSearch, mBtnScanQR;
    protected ProgressBar mProgressBar;
    protected ImageView mFleetLogo;
    protected DB_Jobs mDB_Jobs;
    /**
     * The job last read from DB_Jobs; onCreate and onRequestCompleted set it, and addToPreferences
     * reads it.
     */
    protected Jobs mJob;
    /**
     * True from onRequestStarted until a result or an exception arrives; only the keyboard search
     * action checks it.
     */
    protected Boolean isProgressLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored code is used as the DB_Jobs lookup key, so the app resumes straight into the
        // job screen when that row still exists.
        if (WolfHelper.hasCurrentSearchedJob(this) != null) {
            mDB_Jobs = new DB_Jobs(this);
            mJob = mDB_Jobs.getJob(WolfHelper.hasCurrentSearchedJob(this));
            if (mJob != null){
                Intent intent = new Intent( this, FragmentActivity.class );
                intent.putExtra("job", mJob);
                startActivity( intent );
                // The method returns before setContentView and init, so none of the view fields
                // are set when this path is taken.
                SearchActivity.this.finish();
                return;
            }
        }
        // Reached when no code is stored or the local database no longer has that job.
        setContentView(R.layout.activity_search);
        LocationChecker();
        init();
    }

    private void LocationChecker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request is made only when neither location permission is granted; request code
            // 1001 is matched again in onRequestPermissionsResult.
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try{
            // Only the first entry is inspected. An interrupted request gives an empty array,
            // which throws here and is only logged by the catch below.
            if (requestCode == 1001 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this, "GPS Permission Granted", Toast.LENGTH_SHORT).show();
            }
            if (requestCode == 1001 && grantResults[0] == PackageManager.PERMISSION_DENIED
                    && shouldShowRequestPermissionRationale(permissions[0])){
                // A denial triggers the same permission request again, unless the user chose not
                // to be asked again.
                LocationChecker();
            }

        }catch (Exception e){
            Log.d(WolfConstants.TAG, "[SearchActivity][onRequestPermissionsResult] " + e.toString());
            e.printStackTrace();
        }
    }

    private void init(){
        mTxtVersionNumber = findViewById(R.id.txtVersionNumber);
        mTxtBuildNumber = findViewById(R.id.txtBuildNumber);
        mSearch = findViewById(R.id.etxt_search);
        mSearch.setOnEditorActionListener(onSearchEdit_clicked);
        mBtnSearch = findViewById(R.id.search_btn);
        mBtnSearch.setOnClickListener(onBtnSearch_Clicked);
        mBtnScanQR = findViewById(R.id.search_btn_qr);
        mBtnScanQR.setOnClickListener(onBtnScanQR_Clicked);
        mBtnScanQR.setVisibility(View.GONE);
        mProgressBar = findViewById(R.id.progressBar);
        mFleetLogo = findViewById(R.id.fleet_logo);
        mFleetLogo.setOnLongClickListener(onLogo_clicked);
        isProgressLoading = false;
        try {
            // Both values come from the app's own package info; if the lookup throws, the two
            // labels keep their layout text.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
            int build = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            mTxtVersionNumber.setText("Version "+version);
            mTxtBuildNumber.setText("Build "+build);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    //ItemEvents ------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private View.OnLongClickListener onLogo_clicked = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Builds a settings dialog whose fields are prefilled with the current values, so
            // pressing Edit without changes writes the same values back.
            AlertDialog.Builder builder = new AlertDialog.Builder( SearchActivity.this );

            //Set image icon
            builder.setIcon( R.drawable.fleet_logo );
            builder.setTitle("WOLF Base Url Settings");
            builder.setCancelable( true );
            LayoutInflater inflater = LayoutInflater.from(SearchActivity.this);
            View vwSettings = inflater.inflate(R.layout.general_settings_modal, null );
            builder.setView( vwSettings );

            final EditText mEtxtBaseUrl = vwSettings.findViewById(R.id.api_base_url);
            final EditText mEtxtAssetsUrl = vwSettings.findViewById(R.id.assets_base_url);
            final EditText mEtxtTimeZone = vwSettings.findViewById(R.id.current_timezone);
            final Switch mVoiceSwitch = vwSettings.findViewById(R.id.voice_assistant_switch);

            mEtxtBaseUrl.setText(WolfConstants.BaseUrl(getApplicationContext()));
            mEtxtAssetsUrl.setText(WolfConstants.ImageBaseUrl(getApplicationContext()));
            mEtxtTimeZone.setText(WolfHelper.getSetTimezone(getApplicationContext()));
            mVoiceSwitch.setChecked(WolfHelper.isVoiceAssistantEnabled(getApplicationContext()));

            builder.setPositiveButton("Edit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    // Base URL and timezone must not be empty, but the assets URL may be. The
                    // dialog button closes the dialog anyway, so an empty required field discards
                    // all the edits in it.
                    if (mEtxtBaseUrl.getText().toString().length() == 0){
                        Toast.makeText(getApplicationContext(), "Base Url could not be empty", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (mEtxtTimeZone.getText().toString().length() == 0){
                        Toast.makeText(getApplicationContext(), "TimeZone could not be empty", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Every value is trimmed before it is saved. searchJob and onScanResult call
                    // WolfConstants.BaseUrl on each request instead of keeping a copy.
                    SharedPreferences.Editor editor = getSharedPreferences(WolfConstants.WOLF_PREFERENCE_SETTINGS, Context.MODE_PRIVATE).edit();
                    editor.putString("wolf_base_url", mEtxtBaseUrl.getText().toString().trim());
                    editor.putString("wolf_image_base_url", mEtxtAssetsUrl.getText().toString().trim());
                    editor.putString("set_timezone", mEtxtTimeZone.getText().toString().trim());
                    editor.putBoolean("voice_assistant", mVoiceSwitch.isChecked());
                    editor.apply();
                    dialog.dismiss();
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            }).create().show();
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    };
    private TextView.OnEditorActionListener onSearchEdit_clicked = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // Other editor actions return false, which leaves them to the default handling. A
            // search action during a running request is also ignored.
            if (actionId == EditorInfo.IME_ACTION_SEARCH && isProgressLoading == false){
                searchJob();
                return true;
            }
            return false;
        }
    };
    private View.OnClickListener onBtnSearch_Clicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // No isProgressLoading check is made here; during a request showProgress disables this
            // button instead.
            searchJob();
        }
    };
    private View.OnClickListener onBtnScanQR_Clicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ShowScanQRdialog();
        }
    };

    //Private logics --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private void searchJob(){
        // Whitespace-only input counts as empty, because of the trim.
        if (mSearch.getText().toString().trim().length() == 0){
            Toast.makeText(getApplicationContext(), "You must enter a Job Code!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The trimmed text is appended as the query value; for example, "  AB12 " gives
        // ".../api/jobs/find-by-code?code=AB12".
        String url = WolfConstants.BaseUrl(getApplicationContext())+"/api/jobs/find-by-code?code="+mSearch.getText().toString().trim();
        Log.d(WolfConstants.TAG, url);
        // Each search runs on AsyncTask's shared thread pool, so requests never queue behind one
        // another.
        new WolfHttpGet(this, this).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, url );
    }
    private void addToPreferences(){
        if (mJob != null){
            // The value stored is the job code, the same kind of key that onCreate and
            // onRequestCompleted pass to getJob.
            SharedPreferences.Editor editor = getSharedPreferences(WolfConstants.WOLF_PREFERENCE_SEARCHEDJOB, MODE_PRIVATE).edit();
            editor.putString("job_id", mJob.getCode());
            editor.apply();
        }
    }
    private void showProgress(){
        // runOnUiThread runs at once when called on the main thread and posts otherwise, so the
        // views are only touched on the UI thread whichever thread the request callback uses.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.VISIBLE);
                mBtnSearch.setEnabled(false);
                isProgressLoading = true;
            }
        });
    }
    private void hideProgress(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.GONE);
                mBtnSearch.setEnabled(true);
                isProgressLoading = false;
            }
        });
    }

    //OVERRIDES ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onRequestStarted() {
        showProgress();
    }
    @Override
    public void onRequestCompleted(String result) {
        Log.d(WolfConstants.TAG,result);
        // Progress is cleared before parsing, so the search button is re-enabled on every outcome,
        // including a JSONException.
        hideProgress();
        try {
            // The job is read back by the text still in the search field, not from the parsed
            // reply. The lookup therefore depends on the stored code matching that text.
            Boolean success = new JobsParser().setJob(getApplicationContext(), result);
            if (success){
                mDB_Jobs = new DB_Jobs(this);
                mJob = mDB_Jobs.getJob(mSearch.getText().toString().trim());

                if (mJob != null){
                    // The search activity is not finished here. It stays open until the token
                    // update succeeds, in that request's completion callback.
                    Intent intent = new Intent( this, FragmentActivity.class );
                    intent.putExtra("job", mJob);
                    startActivity( intent );
                    addToPreferences();
                    updateFirebaseNotificationToken(mJob.getCode());
                }else{
                    // When the reply was saved but no job matches, the connection is checked so
                    // the message can tell being offline apart from an unknown code.
                    Boolean isInternetAvailable = new WolfHelper().hasActiveInternetConnection(this);
                    if (!isInternetAvailable){
                        Toast.makeText(getApplicationContext(), WolfConstants.MESSAGES.NO_NET_CONNECTION, Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getApplicationContext(), "Job Not Found", Toast.LENGTH_SHORT).show();
                    }
                    // Each failure path clears the field so a new code can be entered.
                    mSearch.setText(null);
                }
            }else{
                Toast.makeText(getApplicationContext(), "Error saving job to local....", Toast.LENGTH_SHORT).show();
                Log.d(WolfConstants.TAG, "Error saving job to local....");
                mSearch.setText(null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(WolfConstants.TAG, "[error][onHttpClientResponse]|-> " + e.toString());
            Toast.makeText(getApplicationContext(), "Server not responding.", Toast.LENGTH_SHORT).show();
            mSearch.setText(null);
        }
    }
    @Override
    public void onRequestException(Exception e) {
        // Progress is cleared first so the button comes back even when building the error message
        // fails.
        hideProgress();
        Log.d(WolfConstants.TAG, "[error][onRequestException]|-> " + e.toString());
        Toast.makeText(getApplicationContext(), WolfHelper.getErrorResponseMessage(this, e.getMessage()), Toast.LENGTH_SHORT).show();
        mSearch.setText(null);
    }
    /**
     * Required by the scanner fragment's listener interface; scan results reach this activity
     * through onScanResult instead.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    //NOTIFICATIONS ------------------------------------------------------------------------------------------------------------------------------------
    private void updateFirebaseNotificationToken(String job_code){

        // The token is fetched asynchronously; the server update below runs only after it arrives.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                // A failed fetch (offline, no push service) has no token to send.
                if (!task.isSuccessful()) {
                    return;
                }
                final String registerToken = task.getResult().toString();
                Log.d("notif", "Firebase Token received");

                String updateUrl = WolfConstants.BaseUrl(getApplicationContext())+"/api/firebase/updateToken?job_code="+job_code+"&token="+registerToken;
                // The logged URL leaves out the token query parameter.
                Log.d("notif", "updateURL => "+WolfConstants.BaseUrl(getApplicationContext())+"/api/firebase/updateToken?job_code="+job_code);

                new WolfHttpGet(SearchActivity.this, new WolfHttpGet.WolfHttPGetListener() {
                    @Override
                    public void onRequestStarted() {
                        Log.d("notif", "Updating register token in the server...");
                    }
                    @Override
                    public void onRequestCompleted(String result) {
                        Log.d("notif", "Done register token in the server...");
                        // The token is stored only after the server accepted it, and only then
                        // does this activity close, leaving FragmentActivity on top.
                        WolfConstants.setFirebaseTokenPref(SearchActivity.this, registerToken);
                        SearchActivity.this.finish();
                    }
                    @Override
                    public void onRequestException(Exception e) {
                        Log.d("notif", "Error registering token in the server..."+e.getMessage());
                        // On failure the saved search job and the general preferences are cleared,
                        // so the next launch does not skip straight to the job. This activity
                        // stays open.
                        WolfHelper.clearSearchJobPreferences(SearchActivity.this);
                        WolfHelper.clearPreferences(SearchActivity.this);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, updateUrl);
            }
        });
    }

    //SCAN ----------------------------------------------------------------------------------------------------------------------------------
    private AlertDialog qrDialog = null;
    /**
     * The dialog is kept in qrDialog so that onScanResult can close it once a code is read.
     */
    private void ShowScanQRdialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        //Set image icon
        builder.setIcon( R.drawable.fleet_logo );
        builder.setTitle("SCAN");
        builder.setMessage("Scan QR Code in OWEN");
        builder.setCancelable( true );
        LayoutInflater inflater = LayoutInflater.from(this);
        View vwInflater = inflater.inflate(R.layout.fragment_scanner, null);
        builder.setView( vwInflater );
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        qrDialog = builder.create();
        qrDialog.show();
    }
    @Override
    public void onScanResult(Result result) {
        // The scanner dialog is closed before the lookup starts. The code is put in the search
        // field, so the reply goes through the same onRequestCompleted path as a typed search.
        qrDialog.cancel();
        // Unlike searchJob, the scanned text is neither trimmed nor checked for emptiness before
        // it is sent. Because it is also placed in the search field, the DB_Jobs lookup in
        // onRequestCompleted uses the same code.
        mSearch.setText(result.getText());
        String url = WolfConstants.BaseUrl(getApplicationContext())+"/api/jobs/find-by-code?code="+result.getText();
        Log.d(WolfConstants.TAG, url);
        new WolfHttpGet(this, this).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, url );
    }
}
