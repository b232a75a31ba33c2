/*
 * Sends form fields and files as one multipart request through FileUploadManager, synchronously on
 * the calling thread, and reports the outcome to a listener. It checks connectivity first. It then
 * adds every param as a form field and every URI string as a part named "files", and hands what
 * finish returns to onFinishedUpload. Offline and IOException failures both reach onErrorUpload as
 * an Exception whose message is JSON text with status 503.
 */
package com.elvevel.fleet.wolf.helper;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WolfFileUploader {

    protected Context mContext;

    public WolfFileUploader(Context context)
    {
        mContext = context;
    }

    public void uploadMultipleFile(String endpoints,
                                   String charset,
                                   Map<String, String> params,
                                   ArrayList<String> uploadMediaCollection,
                                   WolfFileUploaderListener listener)
    {
        try {
            // Fires before the connectivity check, so even an offline call sees start and then
            // error.
            listener.onStartUpload();

            WolfHelper mWolfHelper = new WolfHelper();
            if(!mWolfHelper.hasActiveInternetConnection(mContext))
            {
                JSONObject jsonException = new JSONObject();
                jsonException.put("status", 503);
                jsonException.put("message", "Connection Timeout");
                listener.onErrorUpload(new Exception(jsonException.toString()));
                return;
            }

            FileUploadManager multipart = new FileUploadManager(mContext, endpoints, charset);
            // Fields are sent in the map's iteration order. A null params map throws here and is
            // reported through the generic catch below.
            for(String key : params.keySet())
            {
                String value = params.get(key);
                multipart.addFormField(key, value);
            }
            for(String uriString : uploadMediaCollection)
            {
                Uri fileUri = Uri.parse(uriString);
                // Every file shares the field name "files". An empty list sends the form fields
                // only.
                multipart.addFilePart("files", fileUri);
            }
            listener.onFinishedUpload(multipart.finish());
        } catch (IOException e) {
            e.printStackTrace();
            JSONObject jsonError = new JSONObject();
            try {
                jsonError.put("status", 503);
                jsonError.put("message", "[CONNECTION_TIMEOUT][ERROR]| " + e.toString());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            listener.onErrorUpload(new Exception(jsonError.toString()));
        } catch (Exception e) {
            e.printStackTrace();
            listener.onErrorUpload(e);
        }
    }

    public interface WolfFileUploaderListener
    {
        void onStartUpload();
        void onFinishedUpload(List<String> response);
        void onErrorUpload(Exception e);
    }
}
