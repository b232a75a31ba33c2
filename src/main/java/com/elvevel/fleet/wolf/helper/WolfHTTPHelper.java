/*
 * Sends JSON POST, multipart form POST and PUT requests. In each, the background step checks
 * connectivity, opens an HttpURLConnection with device headers and the configured timeouts, writes
 * the body, and collects the outcome in a ResponseHandler. onRequestStarted fires before the work,
 * and after it exactly one of onRequestCompleted or onRequestException. Only HTTP 200 counts as
 * success, with the response body as the message. Any other status becomes an exception carrying
 * the error body. Offline checks and thrown failures become an exception whose message is JSON
 * text with status 503. The constructor also relaxes StrictMode's thread policy for the thread
 * that creates the helper.
 */
package com.elvevel.fleet.wolf.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;

import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.models.ResponseHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request runs on AsyncTask's shared thread pool. Results arrive on the UI thread through
 * onPostExecute.
 */
public class WolfHTTPHelper {
    /**
     * Used only for the connectivity check before each request.
     */
    private Context mContext;

    /**
     * Milliseconds, as setConnectTimeout and setReadTimeout expect. The fields are read when each
     * request runs, so changing them affects later requests only.
     */
    protected int CONNECTION_TIMEOUT = WolfConstants.CONNECTION_TIMEOUT;
    protected int READ_TIMEOUT = WolfConstants.READ_TIMEOUT;

    public WolfHTTPHelper(Context context) {
        mContext = context;
        // permitAll turns off StrictMode's disk and network detection for the current thread, not
        // just for this helper's requests.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * Every request carries these six headers describing the device and the app build. The method
     * is static and package-visible, so other classes in this package can call it too.
     */
    static void setDeviceHeader(HttpURLConnection con)
    {
        con.setRequestProperty("DeviceName", WolfHelper.getDeviceName());
        con.setRequestProperty("OsVersion", WolfHelper.getOSVersionName());
        con.setRequestProperty("SdkVersion", String.valueOf(WolfHelper.getSDKVersion()));
        con.setRequestProperty("BuildVersionName", WolfHelper.getAppBuildVersionName());
        con.setRequestProperty("BuildVersionCode", String.valueOf(WolfHelper.getAppBuildVersionCode()));
        con.setRequestProperty("Platform", "Android");
    }

    public void postJSON(final String request_url, final JSONObject params, final WolfHTTPHelperListener listener)
    {
        new AsyncTask<Void, Void, ResponseHandler>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the thread that calls postJSON, before the background step begins.
                listener.onRequestStarted();
            }

            @Override
            protected ResponseHandler doInBackground(Void... voids) {
                ResponseHandler responseHandler = new ResponseHandler();
                try {
                    WolfHelper mWolfHelper = new WolfHelper();
                    if(!mWolfHelper.hasActiveInternetConnection(mContext))
                    {
                        JSONObject jsonException = new JSONObject();
                        jsonException.put("status", 503);
                        jsonException.put("message", "Connection Timeout");

                        responseHandler.setSuccess(false);
                        responseHandler.setException(new Exception(jsonException.toString()));
                        return responseHandler;
                    }
                    // The body is the JSONObject's compact text, written as UTF-8 below.
                    String json = params.toString();
                    URL url = new URL(request_url);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setRequestProperty("Accept", "application/json");
                    setDeviceHeader(con);
                    con.setRequestMethod("POST");
                    con.setConnectTimeout(CONNECTION_TIMEOUT);
                    con.setReadTimeout(READ_TIMEOUT);
                    // Headers, method and timeouts must all be set before this call, because
                    // HttpURLConnection refuses changes once it is connected.
                    con.connect();
                    OutputStream os = con.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(json);
                    // Closing the writer flushes the body. The getResponseCode call below then
                    // waits for the server's status.
                    writer.close();
                    os.close();
                    //read what the POST request returns
                    int HttpResult = con.getResponseCode();
                    // Only 200 is treated as success; every other status takes the error path.
                    if(HttpResult == HttpURLConnection.HTTP_OK){
                        responseHandler.setSuccess(true);
                        responseHandler.setMessage(getResponseMessage(con.getInputStream()));
                    }else{
                        responseHandler.setSuccess(false);
                        // The server's error body becomes the exception message as it is, so
                        // unlike the offline and catch cases it need not be JSON.
                        responseHandler.setException(new Exception(getResponseMessage(con.getErrorStream())));
                    }
                    con.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Malformed URLs, timeouts and read errors all end here with status 503,
                    // whatever the cause. The message is "[ERROR]| " followed by the exception's
                    // toString.
                    JSONObject jsonException = new JSONObject();
                    try {
                        jsonException.put("status", 503);
                        jsonException.put("message", "[ERROR]| " + e.toString());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    responseHandler.setSuccess(false);
                    responseHandler.setException(new Exception(jsonException.toString()));
                }

                return responseHandler;
            }

            @Override
            protected void onPostExecute(ResponseHandler responseHandler) {
                super.onPostExecute(responseHandler);
                // Runs on the UI thread and picks exactly one callback from the success flag.
                if(responseHandler.isSuccess())
                    listener.onRequestCompleted(responseHandler.getMessage());
                else
                    listener.onRequestException(responseHandler.getException());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each FormDataHandler becomes one text part, in list order. Repeated keys are allowed and
     * each becomes its own part.
     */
    public void postFormData(final String request_url, final ArrayList<FormDataHandler> params, final WolfHTTPHelperListener listener)
    {
        new AsyncTask<Void, Void, ResponseHandler>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                listener.onRequestStarted();
            }

            @Override
            protected ResponseHandler doInBackground(Void... voids) {
                ResponseHandler responseHandler = new ResponseHandler();
                try {
                    WolfHelper mWolfHelper = new WolfHelper();
                    if(!mWolfHelper.hasActiveInternetConnection(mContext))
                    {
                        JSONObject jsonException = new JSONObject();
                        jsonException.put("status", 503);
                        jsonException.put("message", "Connection Timeout");

                        responseHandler.setSuccess(false);
                        responseHandler.setException(new Exception(jsonException.toString()));
                        return responseHandler;
                    }
                    params.toString();
                    // For a millisecond value of 12345 the boundary is "*****12345*****". No field
                    // value may contain it, or the server would split the body there.
                    String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
                    URL url = new URL(request_url);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setUseCaches(false);
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Connection", "Keep-Alive");
                    con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    con.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
                    setDeviceHeader(con);
                    con.setConnectTimeout(CONNECTION_TIMEOUT);
                    con.setReadTimeout(READ_TIMEOUT);

                    // getOutputStream connects implicitly, so every property above must already be
                    // set.
                    OutputStream outputStream = con.getOutputStream();
                    // Autoflush in PrintWriter acts only on println, printf and format, not
                    // append, which is why flush is called explicitly.
                    PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);
                    for(FormDataHandler formDataHandler : params)
                    {
                        // For key "a" and value "1" a part reads "--B", the Content-Disposition
                        // line with name="a", the text/plain UTF-8 line, a blank line, then "1",
                        // each ended by CRLF.
                        writer.append("--" + boundary).append("\r\n");
                        writer.append("Content-Disposition: form-data; name=\"" + formDataHandler.getKey() + "\"")
                                .append("\r\n");
                        writer.append("Content-Type: text/plain; charset=" + "UTF-8").append("\r\n");
                        writer.append("\r\n");
                        // A null value is written as the text "null", because Writer.append treats
                        // a null sequence that way.
                        writer.append(formDataHandler.getValue()).append("\r\n");
                        writer.flush();
                    }
                    // After the last part comes the closing delimiter, which is the boundary
                    // followed by "--". The line break ending the last value already opens it.
                    writer.flush();
                    // finish with boundary
                    writer.append("--" + boundary + "--").append("\r\n");
                    // Also closes the connection's output stream. With an empty list, the body is
                    // only the closing delimiter.
                    writer.close();
                    //read what the POST request returns
                    int HttpResult = con.getResponseCode();
                    if(HttpResult == HttpURLConnection.HTTP_OK){
                        responseHandler.setSuccess(true);
                        responseHandler.setMessage(getResponseMessage(con.getInputStream()));
                    }else{
                        responseHandler.setSuccess(false);
                        responseHandler.setException(new Exception(getResponseMessage(con.getErrorStream())));
                    }
                    con.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    JSONObject jsonException = new JSONObject();
                    try {
                        jsonException.put("status", 503);
                        jsonException.put("message", "[ERROR]| " + e.toString());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    responseHandler.setSuccess(false);
                    responseHandler.setException(new Exception(jsonException.toString()));
                }

                return responseHandler;
            }

            @Override
            protected void onPostExecute(ResponseHandler responseHandler) {
                super.onPostExecute(responseHandler);
                if(responseHandler.isSuccess())
                    listener.onRequestCompleted(responseHandler.getMessage());
                else
                    listener.onRequestException(responseHandler.getException());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Takes no body parameter. The request body is the fixed text written below, and only the URL
     * changes between calls.
     */
    public void putJSON(final String request_url, final WolfHTTPHelperListener listener)
    {
        new AsyncTask<Void, Void, ResponseHandler>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                listener.onRequestStarted();
            }

            @Override
            protected ResponseHandler doInBackground(Void... voids) {
                ResponseHandler responseHandler = new ResponseHandler();
                try {
                    WolfHelper mWolfHelper = new WolfHelper();
                    if(!mWolfHelper.hasActiveInternetConnection(mContext))
                    {
                        JSONObject jsonException = new JSONObject();
                        jsonException.put("status", 503);
                        jsonException.put("message", "Connection Timeout");

                        responseHandler.setSuccess(false);
                        responseHandler.setException(new Exception(jsonException.toString()));
                        return responseHandler;
                    }

                    URL url = new URL(request_url);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setDoOutput(true);
                    con.setRequestMethod("PUT");
                    setDeviceHeader(con);
                    con.setConnectTimeout(CONNECTION_TIMEOUT);
                    con.setReadTimeout(READ_TIMEOUT);
                    // No charset is given, so the writer uses the platform default.
                    OutputStreamWriter out = new OutputStreamWriter(
                            con.getOutputStream());
                    out.write("Resource content");
                    out.close();
                    //read what the PUT request returns
                    int HttpResult = con.getResponseCode();
                    if(HttpResult == HttpURLConnection.HTTP_OK){
                        responseHandler.setSuccess(true);
                        responseHandler.setMessage(getResponseMessage(con.getInputStream()));
                    }else{
                        responseHandler.setSuccess(false);
                        responseHandler.setException(new Exception(getResponseMessage(con.getErrorStream())));
                    }
                    con.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    JSONObject jsonException = new JSONObject();
                    try {
                        jsonException.put("status", 503);
                        jsonException.put("message", "[ERROR]| " + e.toString());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    responseHandler.setSuccess(false);
                    responseHandler.setException(new Exception(jsonException.toString()));
                }

                return responseHandler;
            }

            @Override
            protected void onPostExecute(ResponseHandler responseHandler) {
                super.onPostExecute(responseHandler);

                if(responseHandler.isSuccess())
                    listener.onRequestCompleted(responseHandler.getMessage());
                else
                    listener.onRequestException(responseHandler.getException());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the whole stream line by line and appends "\n" after each line, so a body "ok" becomes
     * "ok\n" and CRLF endings become "\n". Closing the reader also closes the stream.
     */
    private String getResponseMessage(InputStream stream) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        String line;
        StringBuffer response  = new StringBuffer();
        while((line = in.readLine()) != null) {
            response.append(line + "\n");
        }
        in.close();

        return response.toString();
    }


    /**
     * One key/value pair for postFormData. Both fields start as null until set.
     */
    public static class FormDataHandler
    {
        private String key;
        private String value;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
    /**
     * onRequestStarted comes on the calling thread; onRequestCompleted or onRequestException comes
     * later on the UI thread.
     */
    public interface WolfHTTPHelperListener
    {
        void onRequestStarted();
        void onRequestCompleted(String results);
        void onRequestException(Exception e);
    }
}
