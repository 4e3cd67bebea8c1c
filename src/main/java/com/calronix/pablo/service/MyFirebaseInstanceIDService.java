/*
 * When Firebase issues a new instance token, the service stores it and posts the device details
 * with both the new and the previous token to the registration URL. storeLogin also calls the
 * static sender, passing an empty old token. A request is made only when a non-empty login token
 * is stored.
 */
package com.calronix.pablo.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.calronix.pablo.R;
import com.calronix.pablo.helpers.SharedPreferencesManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        // Read before it is overwritten, so the server can replace the old token.
        String oldToken = SharedPreferencesManager.retrieveFirebaseToken();

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        SharedPreferencesManager.storeFirebaseToken(refreshedToken);

        Log.d(TAG, "Refreshed token received");

        sendRegistrationToServer(oldToken, getApplicationContext());
    }

    public static void sendRegistrationToServer(String oldToken, Context context){
        // An empty token, as left by logout, counts as logged out, and nothing is sent.
        if (SharedPreferencesManager.retrieveLoginToken() != null && !SharedPreferencesManager.retrieveLoginToken().isEmpty()){
            String token = FirebaseInstanceId.getInstance().getToken();
            RequestParams params = new RequestParams();
            String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            params.add("device_id", android_id);
            params.add("user_device", android.os.Build.DEVICE);
            params.add("os", "android");
            params.add("model", android.os.Build.MODEL);
            // Taken from the os.version system property rather than from Build.VERSION.
            params.add("os_version", System.getProperty("os.version"));
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String version = pInfo.versionName;
                params.add("app_version", version);
            } catch (PackageManager.NameNotFoundException e) {
                // The parameter is still sent, as an empty value, when the package lookup fails.
                params.add("app_version", "");
            }
            params.add("device_token", token);
            params.add("old_device_token", oldToken);

            // Asynchronous POST whose outcome is only logged; a failure is not retried.
            new AsyncHttpClient().post(context, context.getString(R.string.registration_url), params,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            Log.d(TAG, "Registration sent");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            Log.d(TAG, "Registration failed: " + statusCode);
                        }
                    });
        }
    }
}
