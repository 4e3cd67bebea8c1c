/*
 * Finishes an activity 1000 ms later on its main looper: killMe finishes just that activity, and
 * killEverything uses finishAffinity, which also finishes the activities below it in the task that
 * share its affinity.
 */
package com.calronix.pablo.helpers;

import android.app.Activity;
import android.os.Handler;

public class KillMeLater {
    public static void killMe(final Activity activity){
        Handler h = new Handler(activity.getMainLooper());

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        }, 1000);
    }

    public static void killEverything(final Activity activity){
        Handler h = new Handler(activity.getMainLooper());

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.finishAffinity();
            }
        }, 1000);
    }
}
