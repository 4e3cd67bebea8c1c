/*
 * Robolectric tests that start the app the way the launcher does and check the first screen. The
 * camera preview sits in its frame, the lights button exists, a screen view is logged first, and
 * the lights circle changes colour on each click. launch is also used by the share-screen and
 * camera-page tests. describe prints the pager's view tree to the test output so the screen can be
 * read from the logs.
 */
package com.calronix.pablo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.calronix.pablo.camera.CameraPreviewNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    /** Starts the manifest's launcher activity as a device would. */
    public static Activity launch() throws Exception {
        // Resolving the launcher intent through the package manager checks the manifest's launcher
        // entry instead of naming an activity class.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.calronix.pablo");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Takes the first match; if the manifest declares no launcher activity, get(0) throws and
        // the test fails there.
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible; the idle then runs
        // main-looper work posted during startup, so callers see the settled screen.
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void describe(View v, String indent, StringBuilder out) {
        // A view without an id prints no id; any other view prints " #" and its resource entry
        // name, such as " #vpager_camera_lights".
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        out.append(indent).append(v.getClass().getSimpleName()).append(id);
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(" \"").append(((TextView) v).getText()).append('"');
        out.append(v.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
        // Depth-first, with two more spaces of indent per level, so a child prints right under its
        // parent.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                describe(((ViewGroup) v).getChildAt(i), indent + "  ", out);
    }

    @Test
    public void launcherShowsCameraAndLightsPages() throws Exception {
        Activity activity = launch();
        StringBuilder screen = new StringBuilder();
        describe(activity.findViewById(R.id.vpager_camera_lights), "", screen);
        System.out.println(activity.getClass().getSimpleName() + " shows:\n" + screen);

        ViewGroup cameraFrame = activity.findViewById(R.id.fl_camera_frame);
        // The camera fragment must have put a CameraPreviewNative as the first child of its frame
        // layout.
        assertTrue(cameraFrame.getChildAt(0) instanceof CameraPreviewNative);
        assertNotNull(activity.findViewById(R.id.ibutton_lights_circle));
        // Only the first FirebaseAnalytics log line is checked, so the launcher's screen view must
        // come before any other event.
        assertEquals("screen ActivityCameraLights", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
    }

    @Test
    public void lightsCircleStepsThroughItsColours() throws Exception {
        Activity activity = launch();
        View circle = activity.findViewById(R.id.ibutton_lights_circle);
        // The colour after each of five clicks: white, red, green, blue, then white again, so the
        // cycle has four colours.
        int[] expected = {0xFFFFFFFF, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF};
        for (int colour : expected) {
            circle.performClick();
            assertEquals(colour, ((GradientDrawable) circle.getBackground()).getColor().getDefaultColor());
        }
        // After the cycle the first and last lights labels are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.text_lights_t0).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.text_lights_t4).getVisibility());
    }
}
