/*
 * Plays a just-recorded video and lets the user post it to Facebook, send the video or still image
 * through the system chooser, or switch to a mirrored copy. The video, image and orientation paths
 * arrive as intent extras. The mirrored video comes from VideoFlipper's static fields or its
 * finish listener. The flip button toggles playingFlipped, which each share button reads to pick
 * the original or flipped file. Back cancels flipping, deletes the captured files and returns to
 * the camera; save returns without deleting. Facebook results reach the dialog callbacks only
 * through onActivityResult.
 */
package com.calronix.pablo.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.calronix.pablo.R;
import com.calronix.pablo.camera.VideoFlipper;
import com.calronix.pablo.helpers.InternalNotificationManager;
import com.calronix.pablo.helpers.Tracking;

import java.io.File;
import java.io.IOException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ActivityShare extends Activity {
    LinearLayout controls;
    SurfaceView surfaceView;
    Button save;
    ImageButton fb, twitter, back, flip;
    ShareDialog shareDialog;
    MediaPlayer mediaPlayer;
    VideoView videoView;
    String imagepath, videopath, orientation;
    /**
     * Stays null until the flip button obtains a path from VideoFlipper; once set, later flip taps
     * only toggle between files.
     */
    String flippedVideoPath = null;
    String flippedImagePath = null;
    CallbackManager callbackManager;
    private final String imageType = "image/*";
    private final String videoType = "video/*";
    ImageButton captionBox, locationBox, skipBtn, insta;
    /**
     * Prepended to the raw file path when building the Facebook local video URL.
     */
    String scheme = "file:///";
    String tags = "";
    String caption = "";
    String location = "";
    boolean isTutorial = false;
    /**
     * True while the mirrored video is playing; the share buttons use it to choose the flipped or
     * the original file.
     */
    Boolean playingFlipped = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers this activity with the notification helper each time it comes to the front,
        // so the showError messages below have a current activity.
        InternalNotificationManager.setCurrentActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        skipBtn = findViewById(R.id.skip_btn);
        skipBtn.setVisibility(View.INVISIBLE);

        // Must be created before registerCallback; the callbacks fire only after onActivityResult
        // forwards results to it.
        callbackManager = CallbackManager.Factory.create();

        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // showError is used for success and cancel messages as well as for failures.
                InternalNotificationManager.showError("Share to Facebook successful");
            }

            @Override
            public void onCancel() {
                InternalNotificationManager.showError("Facebook share cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                error.printStackTrace();
                InternalNotificationManager.showError("Failed to share to Facebook");
            }
        });

        videopath = getIntent().getStringExtra("video");
        imagepath = getIntent().getStringExtra("image");
        orientation = getIntent().getStringExtra("orientation");
        // Derived by name, e.g. "/x/shot.png" becomes "/x/shotflipped.png"; a missing image extra
        // makes this line throw.
        flippedImagePath = imagepath.replace(".png", "flipped.png");

        // Clears VideoFlipper's static state from any earlier session, so the flip button neither
        // picks up a stale path nor reports a failure that belonged to another video.
        flippedVideoPath = null;
        VideoFlipper.flippedVideoPath = null;
        VideoFlipper.flipFinished = false;

        Log.d("post", orientation);

        surfaceView = findViewById(R.id.surface_cpost_video);
        save = findViewById(R.id.button_cpost_save);
        fb = findViewById(R.id.check_cpost_fb);
        twitter = findViewById(R.id.check_cpost_twitter);
        insta = findViewById(R.id.check_cpost_instagram);
        controls = findViewById(R.id.ll_cpost_controls);
        flip = findViewById(R.id.ibutton_cpost_flip);
        back = findViewById(R.id.back);
        // Replaced by a fresh player whenever the surface is destroyed.
        mediaPlayer = new MediaPlayer();

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle params = new Bundle();
                params.putString("save", "0");
                // A "save" value of "0" marks the post as discarded in the tracked event.
                Tracking.logEvent("cancel_post", params);

                onBackPressed();
            }
        });

        // Playback can only start once the surface exists, so all player setup happens in
        // surfaceCreated.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    mediaPlayer.setDisplay(holder);
                    // Each new surface loads the original video path, because the player was
                    // recreated when the previous surface went away.
                    mediaPlayer.setDataSource(videopath);

                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            try {
                                int vidWidth = mp.getVideoWidth();
                                int vidHeight = mp.getVideoHeight();

                                ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
                                Point size = new Point();
                                getWindowManager().getDefaultDisplay().getSize(size);
                                int sw = size.x;

                                // Scales the view to screen width while keeping the aspect ratio,
                                // e.g. a 1080x1920 video on a 720-wide screen gives 1920/1080*720
                                // = 1280 px.
                                lp.height = (int) (((float) vidHeight / (float) vidWidth) * (float) sw);
                                surfaceView.setLayoutParams(lp);
                                mediaPlayer.start();
                            } catch (Exception e) {

                            }
                        }
                    });

                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // The first completion while controls are hidden shows them and
                            // switches to looping; if the controls are already visible, playback
                            // just stops.
                            if (controls.getVisibility() == View.GONE) {
                                controls.setVisibility(View.VISIBLE);
                                mediaPlayer.setLooping(true);
                                mediaPlayer.start();
                            }
                        }
                    });

                    // Asynchronous, so preparing does not block the UI thread; onPrepared starts
                    // playback.
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                mediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The released player cannot be reused, so a new idle one is made for the next
                // surfaceCreated.
                mediaPlayer.stop();
                mediaPlayer.setDisplay(null);
                mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the captured files on disk, unlike onBackPressed, which deletes them.
                startActivity(new Intent(getApplicationContext(), ActivityCameraLights.class));
                finish();
            }
        });

        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A local copy: the fields keep the original paths for later toggles and for the
                // deletes in onBackPressed.
                String videopath = ActivityShare.this.videopath;
                if (playingFlipped) {
                    videopath = flippedVideoPath;
                }
                ShareVideo video = new ShareVideo.Builder().setLocalUrl(Uri.parse(scheme + videopath)).build();
                ShareVideoContent content = new ShareVideoContent.Builder()
                        .setVideo(video)
                        .build();
                // AUTOMATIC lets the SDK pick how to show the dialog; the outcome comes back
                // through the callbacks registered above.
                shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
            }
        });

        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String videopath = ActivityShare.this.videopath;
                if (playingFlipped) {
                    videopath = flippedVideoPath;
                }
                createShareIntent(videoType, videopath);
            }
        });

        insta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String imagepath = ActivityShare.this.imagepath;
                if (playingFlipped) {
                    imagepath = flippedImagePath;
                }
                // Instagram receives the still image rather than the video.
                createShareIntent(imageType, imagepath);
            }
        });

        controls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the controls hides them unless in tutorial mode; tapping the video
                // brings them back.
                controls.setVisibility(isTutorial ? View.VISIBLE : View.GONE);
            }
        });

        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controls.setVisibility(View.VISIBLE);
            }
        });

        flip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // With no cached flipped path, either VideoFlipper already holds one, has
                    // finished without one (a failure), or has not finished yet, in which case a
                    // progress dialog waits for its listener.
                    if (flippedVideoPath == null) {
                        flippedVideoPath = VideoFlipper.flippedVideoPath;
                        if (flippedVideoPath == null && VideoFlipper.flipFinished)
                            InternalNotificationManager.showError("Failed to flip video");
                        else if (flippedVideoPath == null) {
                            final ProgressDialog pd = ProgressDialog.show(ActivityShare.this, "", "Flipping video...");
                            // Assigning the static listener replaces any earlier one, so only this
                            // activity hears the result.
                            VideoFlipper.flippingDoneListener = new VideoFlipper.FlippingDoneListener() {
                                @Override
                                public void OnFinish(String flippedPath) {
                                    if (flippedPath == null)
                                        InternalNotificationManager.showError("Failed to flip video");
                                    else
                                        flippedVideoPath = flippedPath;

                                    pd.dismiss();
                                    // A failed flip keeps playing and sharing the original.
                                    if (flippedPath == null)
                                        return;
                                    // With flippedVideoPath now set, this re-enters the toggle
                                    // branch, which sets playingFlipped to true and starts the
                                    // flipped video; the lines after it set the same state and
                                    // load that file again.
                                    flip.callOnClick();
                                    playingFlipped = true;
                                    try {
                                        mediaPlayer.reset();
                                        mediaPlayer.setDataSource(flippedVideoPath);
                                        mediaPlayer.prepare();
                                        mediaPlayer.start();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            // Flips the original video; the result arrives through the listener
                            // set just above.
                            VideoFlipper.flipVideo(getApplicationContext(), videopath);
                        }
                    } else {
                        // Picks the file to switch to, e.g. playingFlipped false loads the flipped
                        // path and then sets the flag to true.
                        String path = playingFlipped ? videopath :
                                flippedVideoPath;
                        playingFlipped = !playingFlipped;

                        try {
                            // reset returns the player to idle so a new data source can be set;
                            // the synchronous prepare blocks until it is ready to start.
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(path);
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding the Facebook share callbacks never run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // Cancels any running flip before the source files are deleted underneath it.
        VideoFlipper.CancelRunning(getApplicationContext());
        File fdelete = new File(videopath);
        fdelete.delete();
        fdelete = new File(imagepath);
        fdelete.delete();
        // Recomputes the same name as flippedImagePath, so the mirrored image is removed along
        // with the original.
        fdelete = new File(imagepath.replace(".png", "flipped.png"));
        fdelete.delete();
        startActivity(new Intent(this, ActivityCameraLights.class));
        finish();
    }

    /**
     * Sends the file as a file URI in EXTRA_STREAM with the given MIME type and lets the user
     * choose the target app.
     */
    private void createShareIntent(String type, String mediaPath) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(type);
        File media = new File(mediaPath);
        Uri uri = Uri.fromFile(media);
        share.putExtra(Intent.EXTRA_STREAM, uri);

        startActivity(Intent.createChooser(share, "Share to"));
    }
}
