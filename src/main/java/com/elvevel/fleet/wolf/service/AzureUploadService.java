/*
 * Runs one upload per intent on the IntentService worker thread. onCreate prepares the HTTP helper
 * and reads the connection string from settings. onHandleIntent opens the zip, gets the container
 * through getContainer and uploads the blob, and updateS3_Url posts the blob's URL. The post's
 * result comes back through a listener, and only its success callback removes the files. job_id is
 * a field set in onHandleIntent and read when updateS3_Url builds the endpoint, so it must be set
 * before that call.
 */
package com.elvevel.fleet.wolf.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.helper.WolfHTTPHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a zip file to the "wolf" blob container and posts the resulting blob URL to the job's
 * update-route-path endpoint. Once the server has taken the URL, it deletes both the zip and the
 * raw file.
 */
public class AzureUploadService extends IntentService {

    /**
     * Initial value only; onCreate replaces it with the saved setting when one exists.
     */
    protected String storageConnectionString = "DefaultEndpointsProtocol=https;AccountName=<ACCOUNT_NAME>;AccountKey=<ACCOUNT_KEY>";
    protected WolfHTTPHelper mHttpHelper;
    protected int job_id;


    public AzureUploadService() {
        super(AzureUploadService.class.getName());
    }

    /**
     * Builds a new account and client from the current connection string on each call. A string
     * that parse rejects makes it throw, and onHandleIntent's catch-all logs the exception.
     */
    protected CloudBlobContainer getContainer() throws Exception {
        // Retrieve storage account from connection-string.
        CloudStorageAccount storageAccount =
                CloudStorageAccount.parse(storageConnectionString);

        // Create the blob client.
        CloudBlobClient blobClient = storageAccount.createCloudBlobClient();

        // Retrieve reference to the container.
        return blobClient.getContainerReference("wolf");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHttpHelper = new WolfHTTPHelper(this);
        // The blob storage to upload to is a setting; the placeholder stays the default.
        storageConnectionString = getSharedPreferences(WolfConstants.WOLF_PREFERENCE_SETTINGS, MODE_PRIVATE)
                .getString("azure_storage_connection_string", storageConnectionString);
        Log.d(WolfConstants.TAG,"[onCreate AzureUploadService]");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        InputStream in = null;
        try {

            Log.d(WolfConstants.TAG,"Uploading zip to Azure Blob Storage......\n");
            // A missing job_id becomes 0, which then goes into the endpoint path as
            // /api/jobs/0/update-route-path.
            job_id = intent.getIntExtra("job_id",0);
            // Both files arrive as File extras. A zip path that does not exist makes the stream
            // constructor throw FileNotFoundException, so nothing is uploaded or deleted.
            File rawFilePath = (File) intent.getExtras().get("rawFilePath");
            File zipFilePath = (File) intent.getExtras().get("zipFilePath");
            in = new FileInputStream(zipFilePath);
            CloudBlobContainer container = getContainer();
            // Creates the container on first use; after that the call finds it and does nothing.
            container.createIfNotExists();
            // The blob is named after the zip file's own name.
            CloudBlockBlob blob = container.getBlockBlobReference(zipFilePath.getName());
            // The length passed is what available() reports for the freshly opened file stream.
            blob.upload(in, in.available());
            // The blob's URI is what the server receives, under the s3_url key.
            String s3_url = blob.getUri().toString();
            Log.d(WolfConstants.TAG,"Azure_Url: "+s3_url);
            // Both files are deleted once the server has taken the URL. A failed post, or any
            // exception before it, keeps both files on disk.
            updateS3_Url(s3_url, zipFilePath, rawFilePath);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(WolfConstants.TAG,"[AzureUploadService][FileNotFoundException] --> "+e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(WolfConstants.TAG,"[AzureUploadService][IOException] --> "+e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(WolfConstants.TAG,"[AzureUploadService][Exception] --> "+e.toString());
        } finally {
            // Closes the stream on every path, including failures. The post callback later uses
            // only the File objects, not the stream.
            try { if (in != null) in.close(); } catch (IOException e) { e.printStackTrace(); }
        }



    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(WolfConstants.TAG,"[onDestroy AzureUploadService]");

    }


    private void updateS3_Url(final String azureUrl, final File zipFilePath, final File rawFilePath) {

        try {
            // For example, job_id 42 gives the base URL followed by
            // /api/jobs/42/update-route-path.
            String url = WolfConstants.BaseUrl(getApplicationContext())+"/api/jobs/"+job_id+"/update-route-path";
            Log.d(WolfConstants.TAG, url);

            final JSONObject object= new JSONObject();

            object.put("s3_url",azureUrl);

            Log.d(WolfConstants.TAG,object.toString());

            mHttpHelper.postJSON(url, object, new WolfHTTPHelper.WolfHTTPHelperListener() {
                @Override
                public void onRequestStarted() {
                }

                @Override
                public void onRequestCompleted(String result) {

                    Log.d(WolfConstants.TAG,"Azure upload completed.....");
                    zipFilePath.delete();
                    rawFilePath.delete();
                }

                @Override
                public void onRequestException(Exception e) {
                    Log.d(WolfConstants.TAG,e.toString());
                }
            });

        } catch (JSONException e) {
            // Only a failure of object.put lands here, and the post is then never sent.
            e.printStackTrace();
        }
    }

}
