/*
 * Runs once when the app process starts, before any activity is created, and hands the application
 * context to the shared-preferences helper, the in-app notification helper and the tracking
 * helper.
 */
package com.calronix.pablo;

import android.app.Application;

import com.calronix.pablo.helpers.InternalNotificationManager;
import com.calronix.pablo.helpers.SharedPreferencesManager;
import com.calronix.pablo.helpers.Tracking;

/**
 * Initialises the static helpers before any screen uses them.
 */
public class PabloApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferencesManager.init(this);
        InternalNotificationManager.setApplication(this);
        Tracking.initialize(this);
    }
}
