/*
 * Runs one HTTP GET off the main thread and hands the result to a listener. onPreExecute tells the
 * listener the request has started. doInBackground checks connectivity, opens the connection with
 * device headers and timeouts, and stores the body or the error in a ResponseHandler.
 * onPostExecute then sends either the body or the exception to the listener. Every failure reaches
 * the listener as an Exception whose message is a JSON string with "status" and "message" keys.
 */
package com.elvevel.fleet.wolf.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.models.ResponseHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class WolfHttpGet extends AsyncTask<String,Void, ResponseHandler> {


    /**
     * On SDK levels above Gingerbread, the calling thread's StrictMode policy is replaced with one
     * that permits everything, and this applies to that whole thread.
     */
    public WolfHttpGet(Context gContext, WolfHttPGetListener mListener) {
        this.mContext = gContext;
        this.mListener = mListener;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    protected Context mContext;
    /**
     * These values come from WolfConstants when the object is built and go to setConnectTimeout
     * and setReadTimeout, which take milliseconds.
     */
    protected int CONNECTION_TIMEOUT   = WolfConstants.CONNECTION_TIMEOUT;
    protected int READ_TIMEOUT         = WolfConstants.READ_TIMEOUT;
    protected WolfHttPGetListener mListener;

    /**
     * Every request carries these headers, which describe the device, the OS and the app build.
     */
    private void setDeviceHeader(HttpURLConnection mUrlConnection){
        mUrlConnection.setRequestProperty("DeviceName", WolfHelper.getDeviceName());
        mUrlConnection.setRequestProperty("OsVersion", WolfHelper.getOSVersionName());
        mUrlConnection.setRequestProperty("SdkVersion", String.valueOf(WolfHelper.getSDKVersion()));
        mUrlConnection.setRequestProperty("BuildVersionName", WolfHelper.getAppBuildVersionName());
        mUrlConnection.setRequestProperty("BuildVersionCode", String.valueOf(WolfHelper.getAppBuildVersionCode()));
        mUrlConnection.setRequestProperty("Platform", "Android");
    }

    /**
     * Runs on the UI thread before doInBackground, so mListener must be non-null by then.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mListener.onRequestStarted();
    }


    @Override
    protected ResponseHandler doInBackground(String... strings) {
        // Only the first argument is used, as the full request URL.
        String requestURL = strings[0];
        Log.d(WolfConstants.TAG, "doInBackground process http get....");
        ResponseHandler mHandler = new ResponseHandler();
        try{
            // With no active connection, the task stops before opening any socket and returns a
            // failure whose JSON has status 503 and the text "Connection Timeout".
            if(!new WolfHelper().hasActiveInternetConnection(mContext)){
                JSONObject mError = new JSONObject();
                mError.put("status", 503);
                mError.put("message", "Connection Timeout");
                mHandler.setSuccess(false);
                mHandler.setException(new Exception(mError.toString()));
                return mHandler;
            }

            URL url = new URL(requestURL);
            HttpURLConnection mUrlConnection = (HttpURLConnection) url.openConnection();
            mUrlConnection.setRequestMethod("GET");
            mUrlConnection.setRequestProperty("Content-length", "0");
            setDeviceHeader(mUrlConnection);
            mUrlConnection.setUseCaches(false);
            mUrlConnection.setAllowUserInteraction(false);
            mUrlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            mUrlConnection.setReadTimeout(READ_TIMEOUT);
            mUrlConnection.connect();
            // Blocks until the status line arrives or a timeout fires; a timeout throws into the
            // catch below.
            int status = mUrlConnection.getResponseCode();

            // Only 200 counts as success. Any other code, including 201 or 204, reads the error
            // stream and uses that body as the exception message.
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    mHandler.setSuccess(true);
                    mHandler.setMessage(getResponseMessage(mUrlConnection.getInputStream()));
                    break;
                default:
                    mHandler.setSuccess(false);
                    mHandler.setException(new Exception(getResponseMessage(mUrlConnection.getErrorStream())));
                    break;
            }

            mUrlConnection.disconnect();
        }catch(Exception ex){
            Log.d(WolfConstants.TAG, "[WolfHttpGet][error] -> " + ex.toString());
            ex.printStackTrace();
            JSONObject mError = new JSONObject();
            try {
                mError.put("status", 503);
                mError.put("message", "[ERROR]| " + ex.toString() );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mHandler.setSuccess(false);
            mHandler.setException(new Exception(mError.toString()));
        }

        return mHandler;
    }

    /**
     * Runs on the UI thread and picks exactly one listener callback based on isSuccess.
     */
    @Override
    protected void onPostExecute(ResponseHandler mHandler) {
        super.onPostExecute(mHandler);
        if(mHandler.isSuccess()){
            mListener.onRequestCompleted(mHandler.getMessage());
        }else{
            mListener.onRequestException(mHandler.getException());
        }
    }

    /**
     * Decodes the stream as UTF-8 line by line and adds "\n" after each line, so a body "a\r\nb"
     * becomes "a\nb\n". Closing the reader also closes the stream.
     */
    private String getResponseMessage(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            sb.append(line+"\n");
        }
        bufferedReader.close();
        return sb.toString();
    }



// =============================================================================
// Interface Callback
// =============================================================================
    public interface WolfHttPGetListener {
        /**
         * All three callbacks run on the UI thread: onRequestStarted first, then one of the other
         * two when the task ends.
         */
        void onRequestStarted();
        void onRequestCompleted(String responseMessage);
        void onRequestException(Exception e);
    }

}
