/*
 * Runs a camera screen that records a video into a new timestamped file under DCIM, with an
 * optional delay before recording starts, an optional automatic stop after a chosen number of
 * seconds, and a live slider for exposure compensation. onCreateView fills the exposure and delay
 * tables, creates a CameraPreviewNative with the video path and a matching .png path, and wires
 * the buttons. The settings popup reuses one seek bar for whichever property is picked, and its
 * listeners write selectedExposureTime, currTimerValIndex or the shared camera parameters, which
 * the record button and the camera read later. All timed steps are posted to the handler h, and an
 * orientation listener rotates some buttons as the device turns. When a recording stops,
 * finishedListener passes both paths and the last sensed orientation to ActivityShare and finishes
 * the hosting activity.
 */
package com.calronix.pablo.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calronix.pablo.R;
import com.calronix.pablo.activities.ActivityShare;
import com.calronix.pablo.camera.CameraPreviewNative;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class FragmentCameraNative extends Fragment {

    ImageButton cancel; // leaves activity
    ImageButton switchCamera; // switches the camera
    ImageButton gallery;
    ImageButton cameraButton; // starts and stops recording video
    ImageButton cameraSettings; // shows the settings popup

    /**
     * The four popup buttons are looked up again each time displayPopupWindow runs; iso, sens and
     * timer are set back to null when the popup is dismissed, so rotateViews only animates them
     * while the popup is open.
     */
    ImageButton iso;
    ImageButton sens;
    ImageButton timer;
    ImageButton settingsBtn;

    /**
     * Taken from the camera when the view is created and taken again when the sensitivity slider
     * opens; the slider edits this object in place and hands it back to the camera.
     */
    Camera.Parameters parameters; // camera parameters

    FrameLayout cameraFrame; // frame which holds the camera preview
    CameraPreviewNative camera; // the camera preview

    SeekBar seekBar; // seekbar
    ImageView propertyImg;
    TextView propertyText;
    TextView propertyDescription;

    Button seekDone;
    Button seekCancel;

    Button giveItShot;

    TextView cameraCountdown;

    LinearLayout propertyll;
    LinearLayout guideOverlay;

    /**
     * Bound to the looper of the thread that runs onCreateView, so every posted runnable can touch
     * the views directly.
     */
    Handler h;

    String videoPath;
    String imagePath;

    /**
     * Set only to "portrait" or "landscape" by the orientation listener and sent to ActivityShare
     * once recording ends.
     */
    String vidOrientation = "portrait";

    /**
     * Filled in onCreateView: indices 0 to 25 hold "5 seconds" to "30 seconds" and index 26 holds
     * "Manual"; exposureTimeSeconds uses the same indices, with 5 to 30 and -1 for Manual.
     */
    String[] exposureTimes = new String[27];
    int[] exposureTimeSeconds = new int[exposureTimes.length];
    /**
     * Starts at index 26, the Manual entry (-1 seconds), so nothing stops the recording
     * automatically until the user picks a length.
     */
    int selectedExposureTime = exposureTimeSeconds.length - 1;

    /**
     * Index 0 is "None" with 0 seconds and indices 1 to 10 are one to ten seconds, so a seek bar
     * position is used directly as the index.
     */
    final String[] timerVals = new String[11];
    int[] timerValsSeconds = new int[timerVals.length];

    int currTimerValIndex = 0;



    /**
     * Passed to every stopRecording call; the camera invokes it once it is done, and this screen
     * then closes in favour of the share screen.
     */
    CameraPreviewNative.OnFinishedListener finishedListener = new CameraPreviewNative.OnFinishedListener(){
        @Override
        public void onFinished(){
            Intent i = new Intent(getActivity(), ActivityShare.class);
            i.putExtra("video", videoPath);
            i.putExtra("orientation", vidOrientation);
            i.putExtra("image", imagePath);
            startActivity(i);
            getActivity().finish();
        }
    };

    /**
     * Angle in degrees that the rotated buttons currently show (0, 90, 180 or 270); rotateViews
     * starts each animation from it, and startRecording also receives it.
     */
    float start  = 0;

    OrientationEventListener listener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        int c = 0;

        // Twenty-six passes for 5 through 30, leaving c at 26, the last slot, which the two lines
        // below fill with the Manual entry.
        for(int i = 5; i <= 30; i++){
            exposureTimeSeconds[c] = i;
            exposureTimes[c] = Integer.toString(i) + " seconds";
            c++;
        }
        exposureTimes[c] = "Manual";
        exposureTimeSeconds[c] = -1;

        for(int i = 0; i <= 10; i++){
            timerValsSeconds[i] = i;

            if(i == 0)
                timerVals[i] = "None";
            else
                timerVals[i] = Integer.toString(i);
        }

        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.activity_camera, container, false);

        h = new Handler(Looper.myLooper());

        cancel = v.findViewById(R.id.ibutton_camera_cancel);
        switchCamera = v.findViewById(R.id.ibutton_camera_switch);
        gallery = v.findViewById(R.id.ibutton_camera_gallery);

        cameraButton =  v.findViewById(R.id.ibutton_camera_record);
        cameraSettings = v.findViewById(R.id.ibutton_camera_settings);
        cameraFrame = v.findViewById(R.id.fl_camera_frame);
        seekBar = v.findViewById(R.id.sbar_camera_property);
        propertyImg = v.findViewById(R.id.img_camera_property);
        propertyText = v.findViewById(R.id.text_camera_property);
        propertyll = v.findViewById(R.id.ll_camera_properties);
        guideOverlay = v.findViewById(R.id.ll_camera_overlay);
        propertyDescription = v.findViewById(R.id.text_camera_propertydesc);

        seekCancel = v.findViewById(R.id.button_camera_propcancel);
        seekDone = v.findViewById(R.id.button_camera_propdone);

        giveItShot = v.findViewById(R.id.button_camera_overlay_give);

        cameraCountdown = v.findViewById(R.id.text_camera_countdown);

        // Each screen gets a new file name, and the still image uses the same name with .png, so
        // "test123.mp4" pairs with "test123.png".
        videoPath = generateVideoPath();
        imagePath = videoPath.replace(".mp4", ".png");

        camera = new CameraPreviewNative(getActivity(), videoPath, imagePath);

        // Index 0 puts the preview beneath the frame's other children, so the buttons laid over it
        // stay visible.
        cameraFrame.addView(camera, 0);

        parameters = camera.getCameraParameters();

        seekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while the guide overlay is showing; the switch and record buttons follow
                // the same rule.
                if(guideOverlay.getVisibility() != View.VISIBLE)
                    getActivity().onBackPressed();
            }
        });

        switchCamera.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(guideOverlay.getVisibility() != View.VISIBLE) {
                    try {
                        // A failed switch only prints the stack trace and leaves the screen as it
                        // is.
                        camera.switchCameras();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(guideOverlay.getVisibility() != View.VISIBLE) {
                    // Blocks a second tap for 1 s, so a quick double tap cannot start and then
                    // immediately stop recording. Under a delay timer the button stays blocked
                    // until recording starts.
                    cameraButton.setClickable(false);

                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (camera.isRecording())
                                cameraButton.setClickable(true);
                        }
                    }, 1000);


                    // A tap toggles: while recording it stops and hands off to the share screen,
                    // so the cancel button is hidden because this activity is about to finish.
                    if (camera.isRecording()) {
                        camera.stopRecording(finishedListener);

                        cancel.setVisibility(View.GONE);

                    } else {
                        // Hides and disables the other controls while a take is pending or
                        // running; no code here shows them again, since stopping always leads to
                        // finishing the activity.
                        switchCamera.setVisibility(View.INVISIBLE);
                        switchCamera.setClickable(false);

                        cancel.setVisibility(View.INVISIBLE);
                        cancel.setClickable(false);

                        gallery.setVisibility(View.INVISIBLE);
                        gallery.setClickable(false);

                        cameraSettings.setVisibility(View.INVISIBLE);
                        cameraSettings.setClickable(false);

                        // A delay of 0 ("None") starts recording at once and switches the icon to
                        // the stop square.
                        if (timerValsSeconds[currTimerValIndex] <= 0) {
                            camera.startRecording(start);

                            cameraButton.setImageResource(R.drawable.camera_red_square);
                        } else {
                            cameraButton.setClickable(false);
                            // Starts recording after the delay and only then makes the button
                            // tappable again, so a delay of 3 starts the camera after 3000 ms.
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    camera.startRecording(start);

                                    cameraButton.setClickable(true);
                                }
                            }, timerValsSeconds[currTimerValIndex] * 1000);


                            // counts down the delay timer once per second
                            h.postDelayed(new Runnable() {
                                // Captures the delay when the runnable is created; for 3 it shows
                                // 3, 2 and 1 at 0, 1000 and 2000 ms, then at 3000 ms clears the
                                // text and shows the stop icon, matching the delayed start.
                                int countDown = timerValsSeconds[currTimerValIndex];

                                @Override
                                public void run() {
                                    if (countDown > 0) {
                                        cameraCountdown.setText(Integer.toString(countDown));
                                        h.postDelayed(this, 1000);
                                    } else {
                                        cameraCountdown.setText("");
                                        cameraButton.setImageResource(R.drawable.camera_red_square);
                                    }
                                    countDown--;
                                }
                            }, 0);

                        }

                        // Only a numeric exposure (above 0) schedules an automatic stop; Manual
                        // (-1) leaves stopping to the user.
                        if (exposureTimeSeconds[selectedExposureTime] > 0) {
                            // The stop is timed from this tap, so it adds the delay: 10 seconds of
                            // exposure with a 3 second delay stops at 13000 ms, 10 s after the
                            // delayed start.
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Skipped if the user has already stopped, so stopRecording is
                                    // not called a second time.
                                    if (camera.isRecording()) {
                                        // Blocked as a tap on stop blocks it, until the stills are written.
                                        cameraButton.setClickable(false);
                                        camera.stopRecording(finishedListener);
                                    }
                                }
                            }, (exposureTimeSeconds[selectedExposureTime] * 1000) + (timerValsSeconds[currTimerValIndex] * 1000));

                            h.postDelayed(new Runnable() {
                                // Counts up the seconds recorded: while recording it shows
                                // exposure minus countDown, so 0, 1, 2 up to one less than the
                                // exposure, once a second.
                                int countDown = exposureTimeSeconds[selectedExposureTime];

                                @Override
                                public void run() {
                                    if (countDown > 0 && camera.isRecording()) {
                                        cameraCountdown.setText(Integer.toString(exposureTimeSeconds[selectedExposureTime] - countDown));
                                        countDown--;
                                        h.postDelayed(this, 1000);
                                    } else if (countDown == exposureTimeSeconds[selectedExposureTime]) {
                                        h.postDelayed(this, 1000);
                                    }
                                }
                            }, 0);
                        }

                    }
                }
            }
        });

        cameraSettings.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                displayPopupWindow(view);
            }
        });

        // Slider changes were already applied as the bar moved, so closing the panel needs no
        // further work; cancel below does the same.
        seekDone.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                propertyll.setVisibility(View.INVISIBLE);
            }
        });

        seekCancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                propertyll.setVisibility(View.INVISIBLE);
            }
        });

        listener = new OrientationEventListener(getContext(),
                SensorManager.SENSOR_DELAY_NORMAL) {

            // Starts at 0, so a first reading in the portrait quadrant changes nothing.
            int lastRotation = 0;

            @Override
            public void onOrientationChanged(int orientation) {
                // Rounds to the nearest quadrant: 80° gives 125/90 = 1, 350° gives 395/90 = 4, and
                // % 4 maps that to 0. An unknown orientation (-1) gives 44/90 = 0, which is
                // treated as portrait.
                int rotation = (orientation + 45) / 90 % 4;

                // Acts only when the quadrant changes, so the many sensor events within one
                // quadrant do not restart the animations.
                if(lastRotation != rotation) {

                    lastRotation = rotation;

                    // Quadrants 0 and 2 count as portrait and 1 and 3 as landscape.
                    if (rotation == 0)
                        vidOrientation = "portrait";
                    else if (rotation == 1)
                        vidOrientation = "landscape";
                    else if (rotation == 2)
                        vidOrientation = "portrait";
                    else if (rotation == 3)
                        vidOrientation = "landscape";

                    rotateViews(rotation);
                }
            }
        };
        listener.enable();

        // The gallery button is hidden from the start, and recording hides it again.
        gallery.setVisibility(View.INVISIBLE);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Enabled in onCreateView; otherwise the sensor keeps this fragment and its views alive.
        listener.disable();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Creates DCIM/PABLO if it is missing (mkdir simply fails if it exists) and names the file
     * "test" plus the current time in milliseconds, so calls in different milliseconds give
     * different names.
     */
    private String generateVideoPath(){
        String videoPath = Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_DCIM).getAbsolutePath() + "/PABLO";

        File f = new File(videoPath);
        f.mkdir();

        Calendar c = Calendar.getInstance();

        videoPath += "/test" + c.getTime().getTime() + ".mp4";

        return videoPath;
    }

    /**
     * Builds a new popup and layout on each call and points sens, iso, timer and settingsBtn at
     * the new buttons, so the fields always refer to the popup currently shown.
     */
    private void displayPopupWindow(View anchorView) {
        final PopupWindow popup = new PopupWindow(getActivity());
        View layout = getActivity().getLayoutInflater().inflate(R.layout.popup_camera, null);
        popup.setContentView(layout);

        sens = layout.findViewById(R.id.ibutton_cmenu_sens);
        iso = layout.findViewById(R.id.ibutton_cmenu_iso);
        timer = layout.findViewById(R.id.ibutton_cmenu_timer);
        settingsBtn = layout.findViewById(R.id.ibutton_cmenu_settings);

        sens.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the camera's current values again so the slider opens at the compensation
                // the camera actually has.
                parameters = camera.getCameraParameters();

                popup.dismiss();

                // Removes the old listener before setMax and setProgress; otherwise those calls
                // would fire the previous property's listener and, for example, overwrite
                // currTimerValIndex.
                seekBar.setOnSeekBarChangeListener(null);

                propertyll.setVisibility(View.VISIBLE);

                propertyText.setText("Light Sensitivity");
                propertyImg.setImageResource(R.drawable.camera_sensitivity);

                // The range is counted in steps: min -2, max 2 and step 1 give a maximum of 4, and
                // a current value of 0 gives progress 2.
                seekBar.setMax((int)((parameters.getMaxExposureCompensation()
                        - parameters.getMinExposureCompensation())
                        / parameters.getExposureCompensationStep()));

                seekBar.setProgress((int)((parameters.getExposureCompensation()
                        - parameters.getMinExposureCompensation())
                        / parameters.getExposureCompensationStep()));

                propertyDescription.setText(Integer.toString(parameters.getExposureCompensation()));

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // Change the camera attributes here
                        parameters.setExposureCompensation((int)(parameters.getMinExposureCompensation()
                                + (i * parameters.getExposureCompensationStep())));

                        // Sends the edited parameters to the camera on every move, so the preview
                        // follows the slider while it is dragged.
                        camera.setCameraParametersWithoutStopping(parameters);

                        propertyDescription.setText(Integer.toString(parameters.getExposureCompensation()));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            }
        });

        iso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();

                seekBar.setOnSeekBarChangeListener(null);

                propertyll.setVisibility(View.VISIBLE);

                propertyText.setText("Exposure Time");
                propertyImg.setImageResource(R.drawable.camera_iso);

                // A maximum of 26 makes every position an index into exposureTimes, with the far
                // right being Manual.
                seekBar.setMax(exposureTimes.length - 1);
                seekBar.setProgress(selectedExposureTime);

                propertyDescription.setText(exposureTimes[selectedExposureTime]);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // Only stores the choice; the record button reads it on its next tap to
                        // decide whether to schedule a stop.
                        selectedExposureTime = i;
                        propertyDescription.setText(exposureTimes[selectedExposureTime]);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            }
        });

        timer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();

                seekBar.setOnSeekBarChangeListener(null);

                propertyll.setVisibility(View.VISIBLE);

                propertyText.setText("Delay Timer");
                propertyImg.setImageResource(R.drawable.camera_timer);

                // A maximum of 10 covers "None" plus one to ten seconds.
                seekBar.setMax(timerVals.length - 1);
                seekBar.setProgress(currTimerValIndex);

                propertyDescription.setText(timerVals[currTimerValIndex]);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        currTimerValIndex = i;
                        propertyDescription.setText(timerVals[currTimerValIndex]);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            }
        });

        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });


        // The popup is sized from the settings button: five of its heights tall and two of its
        // widths wide.
        popup.setHeight(5 * anchorView.getHeight());
        popup.setWidth(2 * anchorView.getWidth());

        // Without this, the popup window wont dismiss when touched outside
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);

        // Set a dismiss listener so that when the popup is dismissed
        // set the buttons we modify to null so we know to not modify them if they have not
        // been created
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                iso = null;
                timer = null;
                sens = null;
            }
        });


        // Replaces the empty background set above with the styled one; a background is still
        // present, so outside touches still dismiss the popup.
        popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.camera_settings_background));


        int [] locs = new int[2];
        anchorView.getLocationInWindow(locs);


        // Shifts the popup left by half the button width and up by four button heights, less 20
        // px: a 100 by 100 button at (500, 1600) puts the popup at (450, 1220), and its height of
        // 500 then reaches 1720, just below the button's bottom at 1700.
        popup.showAtLocation(anchorView, Gravity.NO_GRAVITY,
                locs[0] - (int)(anchorView.getWidth() * .5),
                locs[1] - (4 * anchorView.getHeight()) + 20);
    }


    /**
     * Maps the quadrant to a button angle (1 to 270, 2 to 180, 3 to 90, 0 to 0) and animates from
     * the previous angle, so going from 270 back to 0 swings through 180.
     */
    private void rotateViews(int rotation){

        float end = 0;

        if(rotation == 1)
            end = 270;

        if(rotation == 2)
            end = 180;

        if(rotation == 3)
            end = 90;

        rotateView(switchCamera, start, end);
        rotateView(cancel, start, end);

        // Popup buttons are null once the popup is dismissed, so they are animated only while it
        // is open.
        if(iso != null)
            rotateView(iso, start, end);

        if(timer != null)
            rotateView(timer, start, end);

        if(sens != null)
            rotateView(sens, start, end);

        Log.d("ROTATION", "s " + start);
        Log.d("ROTATION", "e " + end);
        Log.d("ROTATION", "r " + rotation);

        // Saved so the next animation begins where this one ends; the record button also passes
        // this angle to startRecording.
        start = end;
    }

    /**
     * Rotates about the view's centre for 500 ms and holds the final angle afterwards because of
     * fill-after; with no repeats, the reverse repeat mode has no effect.
     */
    private void rotateView(View v, float start, float end){
        RotateAnimation animation =
                new RotateAnimation(start, end, v.getWidth()/2, v.getHeight()/2);

        animation.setDuration(500);
        animation.setRepeatCount(0);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setFillAfter(true);

        // Clears any animation still running so two rotations never overlap on the same view.
        v.clearAnimation();
        v.setAnimation(animation);
    }
}
