/*
 * Base FragmentActivity that reports each created screen to Firebase Analytics under the name from
 * activityName(); resuming only writes a debug log.
 */
package com.calronix.pablo.activities;

import android.support.v4.app.FragmentActivity;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class PabloActivity extends FragmentActivity {
    protected FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Subclasses override this to report their own screen name; the default is used otherwise.
     */
    protected String activityName() {
        return "PabloActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        String name = activityName();
        mFirebaseAnalytics.setCurrentScreen(this, name, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PabloActivity", "Resume");
    }
}
