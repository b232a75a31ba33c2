/*
 * Wraps the blocking multipart upload in WolfFileUploader so callers get start, completion and
 * error callbacks. uploadFile runs the upload inside an AsyncTask on a new single-thread executor
 * and posts completion and error back to the UI thread through the Activity held as context.
 * uploadFileNotRunningInThread runs the same upload on the caller's thread and relays each
 * callback directly. Both methods store the uploader they create in the shared mFileUploader
 * field, replacing any earlier one.
 */
package com.elvevel.fleet.wolf.helper;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class AsyncFileUploader {

    protected Context mContext;
    /**
     * Reassigned by every upload call, so with two uploads in flight it refers only to the most
     * recent one.
     */
    protected WolfFileUploader mFileUploader;

    public AsyncFileUploader(Context context)
    {
        mContext = context;
    }

    public void uploadFile(String endpoint,
                           Map params,
                           ArrayList<String> img_collections,
                           AsyncFileUploaderListener listener)
    {
        // onPreExecute runs on the thread that calls uploadFile, so onStartUpload reaches the
        // listener before any background work starts. A fresh single-thread executor is created
        // per call, so separate uploads do not queue behind each other.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                listener.onStartUpload();
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                mFileUploader = new WolfFileUploader(mContext);
                // The inner onStartUpload stays empty because the outer listener was already told
                // in onPreExecute.
                mFileUploader.uploadMultipleFile(endpoint, "UTF-8", params, img_collections, new WolfFileUploader.WolfFileUploaderListener() {
                    @Override
                    public void onStartUpload() {

                    }

                    // mContext must be an Activity, because the cast below is how the result
                    // reaches the UI thread.
                    @Override
                    public void onFinishedUpload(List<String> response) {
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Hands back the original params, not the server response list,
                                // which is dropped.
                                listener.onUploadCompleted(params);
                            }
                        });
                    }

                    @Override
                    public void onErrorUpload(Exception e) {
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Returns the same params and image URI list that were attempted,
                                // along with the exception.
                                listener.OnUploadError(e, params, img_collections);
                            }
                        });
                    }
                });
                return null;
            }
        }.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    /**
     * Blocks the caller until the upload ends. Every callback fires on the caller's thread, and
     * the context need not be an Activity.
     */
    public void uploadFileNotRunningInThread(String endpoint,
                                             Map params,
                                             ArrayList<String> img_collections,
                                             AsyncFileUploaderListener listener)
    {
        mFileUploader = new WolfFileUploader(mContext);
        mFileUploader.uploadMultipleFile(endpoint, "UTF-8", params, img_collections, new WolfFileUploader.WolfFileUploaderListener() {
            @Override
            public void onStartUpload() {
                listener.onStartUpload();
            }

            @Override
            public void onFinishedUpload(List<String> response) {
                listener.onUploadCompleted(params);
            }

            @Override
            public void onErrorUpload(Exception e) {
                listener.OnUploadError(e, params, img_collections);
            }
        });
    }

    /**
     * OnUploadError receives the request data unchanged, next to the failure.
     */
    public interface AsyncFileUploaderListener
    {
        void onStartUpload();
        void onUploadCompleted(Map params);
        void OnUploadError(Exception e, Map params, ArrayList<String> img_collections);
    }
}
