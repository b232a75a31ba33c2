/*
 * Base class for Robolectric tests that drive the app against an HTTP server at SERVER.
 * setUpDevice runs before each test and ends with POST /__reset, so every test starts from the
 * same server state. The helpers then act out what a driver or the phone would do: answer the
 * camera and permission dialogs, take the server away and bring it back through a relay, open a
 * job, and wait for results. Because the main looper is paused, queued work runs only when a
 * helper idles it.
 */
package com.elvevel.fleet.wolf;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import org.robolectric.shadows.ShadowActivity;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import static org.junit.Assert.assertEquals;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;


import com.elvevel.fleet.wolf.constants.WolfConstants;
import com.elvevel.fleet.wolf.parser.JobsParser;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * The device as a driver's phone is set up: permissions granted, GPS on, automatic time, network
 * connected, and the app's settings pointing at the stand-in fleet server (stubs/server), whose
 * state each test starts from the seed.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class DeviceTestCase {

    /**
     * Can be overridden with -Dwolf.server; the base URL settings, the relay target and every
     * http() call all derive from this one value.
     */
    public static final String SERVER = System.getProperty("wolf.server", "http://127.0.0.1:3000");

    protected Application app;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so permission checks for these four report granted before any dialog
        // appears.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        // AUTO_TIME 1 turns automatic network time on.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        setWifi(true);
        // commit() writes synchronously, so the values are stored before setup returns and any
        // activity reads them.
        app.getSharedPreferences(WolfConstants.WOLF_PREFERENCE_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("wolf_base_url", SERVER)
                .putString("wolf_image_base_url", SERVER + "/assets")
                .putString("set_timezone", TimeZone.getDefault().getID())
                .putBoolean("voice_assistant", false)
                .commit();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.elvevel.fleet.wolf.com.squareup.picasso");
        // A camera app, and the app's FileProvider as the device installs it at start. Each test's
        // app has new directories: FileProvider would keep the roots of the last one.
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // A camera activity with a filter for ACTION_IMAGE_CAPTURE in the default category, so a
        // capture intent resolves to it.
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(pm).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(camera, capture);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Robolectric.setupContentProvider(FileProvider.class);
        // Runs last, once the device is ready; if the server cannot be reached, the test fails
        // before its body starts.
        http("POST", "/__reset", null);
    }

    /** A phone on Wi-Fi, connected or not; mobile data off. */
    protected void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", connected);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Mobile data is always disconnected, so the active network is either Wi-Fi or nothing.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        // With no connection there is no active network at all, so getActiveNetworkInfo returns
        // null.
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
    }

    private static NetworkInfo network(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // The shadow factory takes no type name, so the field is set directly to make getTypeName
        // return WIFI or MOBILE.
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** The camera app answers the capture the activity started: a JPEG with that EXIF orientation written to EXTRA_OUTPUT. */
    protected void answerCamera(Activity activity, int orientation) throws Exception {
        // Takes the next activity started for result; the assertion fails the test if it was not a
        // capture.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // A 400 by 200 blue image; the orientation is added only as an EXIF tag, so the pixels
        // stay landscape whatever value is passed.
        Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        File jpeg = File.createTempFile("camera", ".jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // saveAttributes rewrites the temp file with the new tag before its bytes are copied.
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        // Writes through the content resolver to the uri the app put in EXTRA_OUTPUT, so the
        // FileProvider set up earlier has to serve it.
        try (OutputStream out = app.getContentResolver().openOutputStream((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(jpeg.toPath()));
        }
        jpeg.delete();
        // Data is null, so the app must find the photo at the uri it passed itself.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    /** The fleet server can't be reached: the base URL setting points at a closed port, which is returned. */
    protected int serverGone() throws IOException {
        int port;
        // Binding port 0 gives a free port, and closing it right away leaves nothing listening
        // there, so connections are refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Only the base URL changes; the image base URL still points at SERVER.
        app.getSharedPreferences(WolfConstants.WOLF_PREFERENCE_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("wolf_base_url", "http://127.0.0.1:" + port).commit();
        return port;
    }

    /** The server answers again on that port: each connection there is relayed to the stand-in. */
    public static ServerSocket serverBackOn(int port) throws IOException {
        URI stub = URI.create(SERVER);
        // Reuse address allows binding the port that serverGone's socket released moments before.
        ServerSocket relay = new ServerSocket();
        relay.setReuseAddress(true);
        relay.bind(new InetSocketAddress("127.0.0.1", port));
        daemon(() -> {
            while (true) {
                // Opens one connection to SERVER per accepted client; closing the returned socket
                // makes accept throw, which ends this loop quietly.
                Socket in = relay.accept(), out = new Socket(stub.getHost(), stub.getPort());
                // One thread per direction; shutdownOutput passes end of stream on, so the far
                // side sees EOF while its reply can still come back.
                daemon(() -> { in.getInputStream().transferTo(out.getOutputStream()); out.shutdownOutput(); });
                daemon(() -> { out.getInputStream().transferTo(in.getOutputStream()); in.shutdownOutput(); });
            }
        });
        return relay;
    }

    private interface Io { void run() throws IOException; }

    /**
     * Daemon threads do not keep the JVM alive after the tests, and an IOException, as from a
     * closed socket, ends the thread silently.
     */
    private static void daemon(Io io) {
        Thread thread = new Thread(() -> {
            try { io.run(); } catch (IOException closed) { }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Opens the job screen as the app does for a saved search: the job as the server has it,
     * stored locally, its code saved as the current search.
     */
    protected FragmentActivity openJob(String code) throws Exception {
        // The job and the search code are both stored before the activity is built, so they are
        // already there when it starts.
        new JobsParser().setJob(app, http("GET", "/api/jobs/find-by-code?code=" + code, null));
        app.getSharedPreferences(WolfConstants.WOLF_PREFERENCE_SEARCHEDJOB, Context.MODE_PRIVATE).edit().putString("job_id", code).commit();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Runs the work the activity posted while starting, which the paused looper would
        // otherwise hold.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A request to the stand-in server; returns the reply body. */
    public static String http(String method, String path, String json) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(SERVER + path).openConnection();
        con.setRequestMethod(method);
        if (json != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = con.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Statuses of 400 and above are read from the error stream, so their body is returned
        // instead of an exception being thrown; the status itself is not returned.
        InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        return body.toString("UTF-8");
    }

    /**
     * The user answers the permission request the activity has open with this result for each
     * permission it asked; returns the permissions asked.
     */
    protected static List<String> answerPermissions(Activity activity, int result) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The platform delivers a permission request as an activity started for result, with the
        // names in this extra, so it is answered like any other result.
        String[] asked = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Every permission asked gets the same result; for example, PERMISSION_DENIED with two
        // asked gives {-1, -1}.
        int[] results = new int[asked.length];
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        shadowOf(Looper.getMainLooper()).idle();
        return Arrays.asList(asked);
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline of 15000 ms; each pass idles the looper, checks, then sleeps 50 ms
        // so background threads such as HTTP calls can progress.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        // Reached only when the condition never held before the deadline.
        fail("timed out waiting for " + what);
    }

    /** Draws the view's window into target/screenshots/NAME.png. */
    public static void screenshot(View view, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = view.getRootView();
        // Math.max keeps the bitmap at least 1 by 1, because createBitmap rejects a zero size from
        // a view not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory of the test run; mkdirs does nothing if the folder
        // exists.
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
