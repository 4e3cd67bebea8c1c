package com.google.firebase.messaging;

import android.util.Log;

/**
 * Stand-in for Firebase Cloud Messaging, which is not served and whose servers can't be had: it
 * logs each topic subscription under the tag "FirebaseMessaging".
 */
public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null)
            instance = new FirebaseMessaging();
        return instance;
    }

    public void subscribeToTopic(String topic) {
        Log.i("FirebaseMessaging", "subscribe " + topic);
    }
}
