/*
 * Thin static wrapper over FirebaseAnalytics; initialize must run before any logging call.
 */
package com.calronix.pablo.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Tracking {
    private static FirebaseAnalytics mFirebaseAnalytics;

    public static void initialize(Context context){
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void logEvent(String event_id){
        Tracking.logEvent(event_id, null);
    }

    /**
     * A null bundle logs the event with no parameters.
     */
    public static void logEvent(String event_id, Bundle bundle){
        mFirebaseAnalytics.logEvent(event_id, bundle);
    }

    public static void setCurrentScreen(Activity activity){
        // The screen name is the activity's class name relative to the app package.
        mFirebaseAnalytics.setCurrentScreen(activity, activity.getLocalClassName(), null);
    }

}
