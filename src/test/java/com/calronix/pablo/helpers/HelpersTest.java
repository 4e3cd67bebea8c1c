/*
 * Robolectric tests of token storage and device registration, login and logout, analytics tracking
 * and delayed finishing of activities. Effects are read back in two ways. The Firebase and
 * Crashlytics classes log each call under their own tag, which logs() reads from ShadowLog. A
 * local registration server prints each form field it receives into a buffer.
 */
package com.calronix.pablo.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.calronix.pablo.AppLaunchTest;
import com.calronix.pablo.R;
import com.calronix.pablo.service.MyFirebaseInstanceIDService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import registration.RegistrationServer;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Returns the message of each log entry under the tag, in the order logged, so a test can
     * compare the whole sequence; the list is empty when nothing was logged.
     */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    static void refreshToken() {
        // Starts the token service with the instance-ID action, which is the action on which the
        // service's base class calls onTokenRefresh.
        Robolectric.buildService(MyFirebaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
    }

    @Test
    public void tokenRefreshStoresTheTokenAndRegistersTheDeviceWhenLoggedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Listens on the port of the app's registration URL so the app's posts reach it; each
        // field then arrives in received as one name=value line.
        HttpServer server = RegistrationServer.start(Uri.parse(app.getString(R.string.registration_url)).getPort(),
                new PrintStream(received, true));
        try {
            // No account token has been stored yet in this test, so the refresh must store the new
            // token but post nothing.
            SharedPreferencesManager.storeFirebaseToken("old-token");
            refreshToken();
            String token = FirebaseInstanceId.getInstance().getToken();
            assertEquals(token, SharedPreferencesManager.retrieveFirebaseToken());
            // Waits half a second for any post to arrive before checking that none did.
            Thread.sleep(500);
            assertFalse("logged out: nothing sent", received.toString().contains("old-token"));

            SharedPreferencesManager.storeAccountToken("account");
            SharedPreferencesManager.storeFirebaseToken("old-token");
            refreshToken();
            // Polls every 50 ms, up to 100 times (5 s in all), until the old token shows up.
            for (int i = 0; i < 100 && !received.toString().contains("old-token"); i++)
                Thread.sleep(50);
            String fields = received.toString();
            // Each value must be followed by a newline so that it matches exactly; model= ends in
            // '=', so only the field's name is checked.
            for (String field : new String[]{"device_id=device-1", "os=android", "model=", "app_version=1.0",
                    "device_token=" + token, "old_device_token=old-token"})
                assertTrue(field, fields.contains(field + (field.endsWith("=") ? "" : "\n")));
        } finally {
            // Frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void loginIsStoredAndLogoutClearsIt() {
        SharedPreferencesManager.storeRefreshToken("refresh");
        // The video flag starts out true.
        assertTrue(SharedPreferencesManager.showVideo());
        SharedPreferencesManager.setVideo(false);
        // Topics are given comma-separated and yield one subscription each, in order.
        SharedPreferencesManager.storeLogin("pablo", "Pablo P", null, "night,neon", "account", "p@example.com");
        assertEquals("pablo", SharedPreferencesManager.getUsername());
        assertEquals("account", SharedPreferencesManager.retrieveLoginToken());
        assertEquals(List.of("subscribe night", "subscribe neon"), logs("FirebaseMessaging"));
        assertEquals(List.of("identifier pablo", "email p@example.com", "name Pablo P"), logs("Crashlytics"));

        // Logout sets username and login token to empty strings but keeps the refresh token and
        // the video flag cleared above.
        SharedPreferencesManager.logout();
        assertEquals("", SharedPreferencesManager.getUsername());
        assertEquals("", SharedPreferencesManager.retrieveLoginToken());
        assertEquals("refresh", SharedPreferencesManager.retrieveRefreshToken());
        assertFalse(SharedPreferencesManager.showVideo());
    }

    @Test
    public void trackingReportsEventsAndScreens() throws Exception {
        Activity activity = AppLaunchTest.launch();
        Bundle params = new Bundle();
        params.putString("save", "0");
        Tracking.logEvent("cancel_post", params);
        Tracking.logEvent("opened");
        Tracking.setCurrentScreen(activity);
        List<String> reported = logs("FirebaseAnalytics");
        // Index 0 holds an entry logged before these calls; an event without params logs its
        // Bundle as null.
        assertEquals("event cancel_post Bundle[{save=0}]", reported.get(1));
        assertEquals("event opened null", reported.get(2));
        assertEquals("screen activities.ActivityCameraLights", reported.get(3));
    }

    @Test
    public void killMeLaterFinishesOneSecondLater() throws Exception {
        Activity one = AppLaunchTest.launch(), all = AppLaunchTest.launch();
        KillMeLater.killMe(one);
        KillMeLater.killEverything(all);
        // Advances the main looper's clock to 999 ms, just short of one second, then by the final
        // millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(one.isFinishing() || all.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(one.isFinishing());
        assertTrue(all.isFinishing());
    }
}
