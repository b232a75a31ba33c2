/*
 * Exercises the upload service end to end against a blob store and the test server. The first test
 * writes a route JSON and its zip, then starts the service with the job id and both files. It
 * checks that the server recorded the blob URL, the stored blob holds the same bytes as the zip,
 * and both files are gone. The second test takes the server away first and checks that the failed
 * post of the URL leaves both files in place. Each test saves the storage connection string under
 * the settings preferences before the service starts.
 */
package com.elvevel.fleet.wolf.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.elvevel.fleet.wolf.DeviceTestCase;
import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.ListBlobItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The route zip goes to the "wolf" blob container and its URL to the job. */
public class AzureUploadTest extends DeviceTestCase {

    /**
     * Blob endpoint from the wolf.blob system property, else a local address. The expected URL is
     * this prefix plus /wolf/ plus the zip's name, so it must be the endpoint the service uploads
     * to.
     */
    public static final String BLOB = System.getProperty("wolf.blob", "http://127.0.0.1:10000/devstoreaccount1");
    /**
     * Built on BLOB, so the test's own blob client and the string stored in preferences address
     * the same endpoint.
     */
    private static final String STORAGE = "DefaultEndpointsProtocol=http;AccountName=devstoreaccount1;"
            + "AccountKey=Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==;BlobEndpoint=" + BLOB;

    @Test
    public void zipIsUploadedItsUrlPostedAndTheFilesDeleted() throws Exception {
        // commit is synchronous, so the value is written before the service is started below.
        app.getSharedPreferences(WolfConstants.WOLF_PREFERENCE_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("azure_storage_connection_string", STORAGE).commit();
        // The nanoTime suffix gives each run a fresh name, so listing blobs by this prefix finds
        // only this run's upload.
        String name = "route-1001-" + System.nanoTime();
        File raw = new File(app.getFilesDir(), name + ".json");
        Files.write(raw.toPath(), "[{\"lat\":14.6349,\"lng\":121.0437}]".getBytes(StandardCharsets.UTF_8));
        File zip = new File(app.getFilesDir(), name + ".zip");
        // The zip holds one entry named after the raw file. Try-with-resources closes the stream,
        // so the zip is complete before it is read back.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(raw.getName()));
            out.write(Files.readAllBytes(raw.toPath()));
        }
        // The bytes are kept now because the zip is expected to be deleted. They are compared with
        // the stored blob at the end.
        byte[] zipped = Files.readAllBytes(zip.toPath());

        // Both files travel as File extras (File is Serializable), under the keys rawFilePath and
        // zipFilePath.
        Intent intent = new Intent(app, AzureUploadService.class).putExtra("job_id", 1001)
                .putExtra("rawFilePath", raw).putExtra("zipFilePath", zip);
        // startCommand passes flags 0 and start id 1. The upload then finishes asynchronously, so
        // the test polls.
        Robolectric.buildService(AzureUploadService.class, intent).create().startCommand(0, 1);
        // Waits for the posted route path first and for the deletion separately, because deletion
        // may come after the post.
        waitFor("the route path on the server", () -> new JSONObject(http("GET", "/__state", null)).getJSONArray("routePaths").length() > 0);
        waitFor("the files deleted", () -> !zip.exists() && !raw.exists());

        JSONArray routePaths = new JSONObject(http("GET", "/__state", null)).getJSONArray("routePaths");
        // Exactly one posted path, for job 1001. Its s3_url field carries the blob URL, which is
        // the endpoint, the container wolf, then the zip's file name.
        assertEquals(1, routePaths.length());
        assertEquals(1001, routePaths.getJSONObject(0).getInt("job_id"));
        assertEquals(BLOB + "/wolf/" + zip.getName(), routePaths.getJSONObject(0).getString("s3_url"));
        // An independent client built from the same connection string reads back what was stored.
        CloudBlobContainer container = CloudStorageAccount.parse(STORAGE).createCloudBlobClient().getContainerReference("wolf");
        boolean listed = false;
        // ORs together whether any listed blob's URI equals the posted URL.
        for (ListBlobItem item : container.listBlobs(name)) listed |= item.getUri().toString().equals(routePaths.getJSONObject(0).getString("s3_url"));
        assertTrue(listed);
        CloudBlockBlob blob = container.getBlockBlobReference(zip.getName());
        // downloadAttributes fills in the properties, so getLength can size the buffer to the
        // blob.
        blob.downloadAttributes();
        byte[] stored = new byte[(int) blob.getProperties().getLength()];
        blob.downloadToByteArray(stored, 0);
        assertArrayEquals(zipped, stored);
    }

    @Test
    public void aFailedPostOfTheUrlKeepsTheFiles() throws Exception {
        app.getSharedPreferences(WolfConstants.WOLF_PREFERENCE_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("azure_storage_connection_string", STORAGE).commit();
        // With the server away, posting the URL fails; the service logs this as a 503 status.
        serverGone();
        File raw = File.createTempFile("route", ".json", app.getFilesDir()), zip = File.createTempFile("route", ".zip", app.getFilesDir());
        // The three bytes are arbitrary; only whether the file survives matters.
        Files.write(zip.toPath(), new byte[]{1, 2, 3});
        Robolectric.buildService(AzureUploadService.class, new Intent(app, AzureUploadService.class).putExtra("job_id", 1001)
                .putExtra("rawFilePath", raw).putExtra("zipFilePath", zip)).create().startCommand(0, 1);
        // The failed post shows up only as a log line under the app's tag containing the 503
        // status.
        waitFor("the failed post", () -> ShadowLog.getLogsForTag(WolfConstants.TAG).stream().anyMatch(l -> l.msg.contains("\"status\":503")));
        // Both files must still exist once the post has failed.
        assertTrue(zip.exists() && raw.exists());
    }
}
