package com.elvevel.fleet.wolf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: the launcher that the manifest names opens with the settings pointing at this
 * machine. The README's start command runs this test; the screen goes to target/screenshots.
 */
public class StartTest extends DeviceTestCase {

    @Test
    public void launcherOpensTheSearchScreen() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        TextView version = activity.findViewById(R.id.txtVersionNumber);
        assertEquals("Version " + BuildConfig.VERSION_NAME, version.getText().toString());
        screenshot(activity.getWindow().getDecorView(), "search_screen");
    }
}
