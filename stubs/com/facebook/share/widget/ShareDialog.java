package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareVideoContent;

/**
 * Stand-in for the Facebook SDK's ShareDialog, whose sign-in and servers can't be had: it hands
 * the video to the system share sheet under its own request code, and the registered callback
 * hears the result through the CallbackManager.
 */
public class ShareDialog {
    private static final int REQUEST_CODE = 0xface;
    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public enum Mode {
        AUTOMATIC
    }

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK)
                    callback.onSuccess(new Sharer.Result());
                else
                    callback.onCancel();
            }
        });
    }

    public void show(ShareVideoContent content, Mode mode) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/*");
        share.putExtra(Intent.EXTRA_STREAM, content.getVideo().getLocalUrl());
        try {
            activity.startActivityForResult(Intent.createChooser(share, "Share to Facebook"), REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            callback.onError(new FacebookException(e.getMessage()));
        }
    }
}
