package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics, which is not served and whose servers can't be had: it logs the user
 * that crash reports would name under the tag "Crashlytics".
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "identifier " + identifier);
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "email " + email);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "name " + name);
    }
}
