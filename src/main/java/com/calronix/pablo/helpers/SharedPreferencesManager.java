/*
 * Keeps the login session, tokens and the intro-video flag in one private SharedPreferences file.
 * init must run before any other method, because every method uses the static sharedPreferences
 * and storeLogin also uses the stored context. Writes use apply(), which updates the in-memory
 * values at once and saves them to disk in the background. Besides saving fields, storeLogin
 * subscribes to Firebase Messaging topics, sets the Crashlytics user and re-sends the device
 * registration.
 */
package com.calronix.pablo.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.calronix.pablo.service.MyFirebaseInstanceIDService;

public class SharedPreferencesManager {
    private static Context context;
    private static SharedPreferences sharedPreferences;

    public static void init(Context cntx){
        context = cntx;
        sharedPreferences = context.getSharedPreferences("PabloPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Overwrites the fields with empty strings instead of removing them, so retrieveLoginToken
     * then returns "" just as it does when nobody ever logged in; refresh_token and firebase_token
     * are left as they are.
     */
    public static void logout(){
        SharedPreferences.Editor ed = sharedPreferences.edit();

        ed.putString("displayName", "");
        // The key must match the one storeLogin writes.
        ed.putString("fulName", "");
        ed.putString("userPic", "");
        ed.putString("userTags", "");
        ed.putString("token", "");
        ed.apply();
    }

    public static void storeRefreshToken(String token){
        SharedPreferences.Editor ed = sharedPreferences.edit();

        ed.putString("refresh_token", token);
        ed.apply();
    }

    public static void storeFirebaseToken(String token){
        SharedPreferences.Editor ed = sharedPreferences.edit();

        ed.putString("firebase_token", token);
        ed.apply();
    }

    public static String retrieveFirebaseToken(){
        return sharedPreferences.getString("firebase_token", "");
    }

    public static void storeAccountToken(String token){
        SharedPreferences.Editor ed = sharedPreferences.edit();

        ed.putString("token", token);
        ed.apply();
    }

    /**
     * A null userPic or userTags leaves the previously stored value in place, and showTutorial is
     * always set to false here.
     */
    public static void storeLogin(String displayName, String fullName, String userPic, String userTags, String token, String email){
        SharedPreferences.Editor ed = sharedPreferences.edit();

        ed.putString("displayName", displayName);
        ed.putString("fulName", fullName);

        if (userPic != null){
            ed.putString("userPic", userPic);
        }
        if (userTags != null){
            ed.putString("userTags", userTags);
        }

        ed.putString("token", token);
        ed.putBoolean("showTutorial", false);
        ed.apply();

        if (userTags != null){
            // Each comma-separated tag becomes a topic; for example "news,sports" subscribes to
            // "news" and "sports".
            for(String tag : userTags.split(",")){
                FirebaseMessaging.getInstance().subscribeToTopic(tag);
            }
        }

        Crashlytics.setUserIdentifier(displayName);
        Crashlytics.setUserEmail(email);
        Crashlytics.setUserName(fullName);

        // This runs after apply(), so the new login token is already visible to the sender's
        // check; the empty old token means no previous device token is reported.
        MyFirebaseInstanceIDService.sendRegistrationToServer("", context);
    }

    public static String retrieveLoginToken(){
        return sharedPreferences.getString("token", "");
    }

    public static String retrieveRefreshToken(){
        return sharedPreferences.getString("refresh_token", "");
    }

    public static String getUsername(){
        return sharedPreferences.getString("displayName", "");
    }

    /**
     * Returns true until setVideo(false) has been stored.
     */
    public static boolean showVideo(){
        return sharedPreferences.getBoolean("isIntroVideo", true);
    }

    public static void setVideo(boolean value){
        SharedPreferences.Editor ed = sharedPreferences.edit();

        ed.putBoolean("isIntroVideo", value);
        ed.apply();
    }
}
