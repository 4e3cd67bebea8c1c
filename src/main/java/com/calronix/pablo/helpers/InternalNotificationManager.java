/*
 * Shows short in-app notifications of three kinds (error, plain message, success) in a view with
 * id notification_box on the current activity, or as a Toast when there is no activity or no such
 * view. A static flag is set while a banner is on screen. Calls that arrive during that time are
 * queued as (kind, text) pairs and replayed one at a time, oldest first, when the current banner's
 * 3000 ms timer hides it. The delayed variants post the same calls to the application's main
 * looper after 1000 ms. setApplication must run before any show call, and setCurrentActivity
 * decides which screen the banners appear on.
 */
package com.calronix.pablo.helpers;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Handler;
import android.util.Pair;
import android.widget.TextView;
import android.widget.Toast;

import com.calronix.pablo.R;

import java.util.ArrayList;

public class InternalNotificationManager {
    /**
     * When null, every notification takes the Toast path instead of the banner.
     */
    private static Activity currentActivity = null;
    private static Application currApplication = null;
    /**
     * FIFO queue: entries are appended at the end and taken from index 0, and the first element of
     * each pair is the kind tag "error", "message" or "success".
     */
    private static ArrayList<Pair<String, String>> messageQueue = new ArrayList<>();
    /**
     * True from the moment a banner is shown until its hide timer runs; while true, new calls only
     * enqueue.
     */
    private static volatile boolean processing = false;

    /**
     * This context is used for Toasts and for the main looper in the delayed variants, so it must
     * be set first.
     */
    public static void setApplication(Application app){
        currApplication = app;
    }

    /**
     * Passing null sends later notifications to a Toast.
     */
    public static void setCurrentActivity(Activity act){
        currentActivity = act;
    }

    /**
     * Posting to the main looper lets callers on any thread use this; after 1000 ms the text goes
     * through the normal showSuccess queueing.
     */
    public static void showSuccessDelayed(final String text){
        Handler h = new Handler(currApplication.getMainLooper());

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSuccess(text);
            }
        }, 1000);
    }
    public static void showMessageDelayed(final String text){
        Handler h = new Handler(currApplication.getMainLooper());

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                showMessage(text);
            }
        }, 1000);
    }
    public static void showErrorDelayed(final String text){
        Handler h = new Handler(currApplication.getMainLooper());

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                showError(text);
            }
        }, 1000);
    }

    /**
     * Example: showError("A"), then showMessage("B") and showSuccess("C") within 3 s leaves the
     * queue as [message B, success C]; at 3000 ms A hides and B shows, and about 3000 ms later C
     * shows.
     */
    public static void showError(final String text){
        if (processing){
            messageQueue.add(new Pair<String, String>("error", text));
            return;
        }
        //mutex lock
        processing = true;
        // A Toast is not tracked by this class's timer, so the flag is released straight away.
        if (currentActivity == null){
            Toast.makeText(currApplication, text, Toast.LENGTH_SHORT).show();
            processing = false;
            return;
        }
        // The activity's layout may not contain the banner view, hence the null check below.
        final TextView notif = currentActivity.findViewById(R.id.notification_box);
        if (notif == null){
            Toast.makeText(currApplication, text, Toast.LENGTH_SHORT).show();
            processing = false;
            return;
        }

        notif.setText(text);
        notif.setBackgroundColor(0xffb70000);
        notif.setTextColor(Color.WHITE);

        // Cancels any leftover animation so the banner reliably returns to its resting position,
        // fully opaque.
        notif.clearAnimation();
        notif.animate().translationY(0).alpha(1).start();

        // This Handler is bound to the calling thread's looper, so the hide runs on the thread
        // that showed the banner; that thread needs a looper.
        Handler h = new Handler();

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Slides the banner up by its own height while fading it out, hiding it above its
                // slot.
                notif.animate().translationY(-notif.getHeight()).alpha(0);
                //Unlock mutex
                processing = false;
                //clear next entry and display it
                if (messageQueue.size() > 0){
                    Pair<String, String> message = messageQueue.remove(0);
                    if (message.first.equals("error")){
                        showError(message.second);
                    }else if (message.first.equals("message")){
                        showMessage(message.second);
                    }else if (message.first.equals("success")){
                        showSuccess(message.second);
                    }
                }
            }
        }, 3000);
    }

    /**
     * Same flow and timing as showError, with a plain colour scheme of black text on a white
     * background.
     */
    public static void showMessage(final String text){
        if (processing){
            messageQueue.add(new Pair<String, String>("message", text));
            return;
        }
        //mutex lock
        processing = true;
        if (currentActivity == null){
            Toast.makeText(currApplication, text, Toast.LENGTH_SHORT).show();
            processing = false;
            return;
        }
        final TextView notif = currentActivity.findViewById(R.id.notification_box);
        if (notif == null){
            Toast.makeText(currApplication, text, Toast.LENGTH_SHORT).show();
            processing = false;
            return;
        }

        notif.setText(text);
        notif.setBackgroundColor(Color.WHITE);
        notif.setTextColor(Color.BLACK);
        notif.clearAnimation();
        notif.animate().translationY(0).alpha(1).start();

        Handler h = new Handler();

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                notif.animate().translationY(-notif.getHeight()).alpha(0);
                //mutex unlock
                processing = false;
                //clear next entry and display it
                if (messageQueue.size() > 0){
                    Pair<String, String> message = messageQueue.remove(0);
                    if (message.first.equals("error")){
                        showError(message.second);
                    }else if (message.first.equals("message")){
                        showMessage(message.second);
                    }else if (message.first.equals("success")){
                        showSuccess(message.second);
                    }
                }
            }
        }, 3000);
    }

    /**
     * Same flow and timing as showError, differing only in the background colour.
     */
    public static void showSuccess(final String text){
        if (processing){
            messageQueue.add(new Pair<String, String>("success", text));
            return;
        }
        //mutex lock
        processing = true;
        if (currentActivity == null){
            Toast.makeText(currApplication, text, Toast.LENGTH_SHORT).show();
            processing = false;
            return;
        }
        final TextView notif = currentActivity.findViewById(R.id.notification_box);
        if (notif == null){
            Toast.makeText(currApplication, text, Toast.LENGTH_SHORT).show();
            processing = false;
            return;
        }

        notif.setText(text);
        notif.setBackgroundColor(0xff00b700);
        notif.setTextColor(Color.WHITE);
        notif.clearAnimation();
        notif.animate().translationY(0).alpha(1).start();

        Handler h = new Handler();

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                notif.animate().translationY(-notif.getHeight()).alpha(0);
                //mutex unlock
                processing = false;
                //clear next entry and display it
                if (messageQueue.size() > 0){
                    Pair<String, String> message = messageQueue.remove(0);
                    if (message.first.equals("error")){
                        showError(message.second);
                    }else if (message.first.equals("message")){
                        showMessage(message.second);
                    }else if (message.first.equals("success")){
                        showSuccess(message.second);
                    }
                }
            }
        }, 3000);
    }

}
