/*
 * Robolectric tests for the camera page of the launcher. Recording folds preview frames into one
 * light trail and opens the share screen. Other tests cover the delay timer, the exposure time,
 * exposure compensation, switching cameras, tap to focus, orientation from the accelerometer,
 * cancel, and the YUV folding routine. cameraPage launches the app, limits the shadow camera to a
 * W x H preview and resizes the surface so the preview picks that size. frame builds preview
 * buffers with one bright dot. W, H, frame, idle and lastFrame are shared with the share-screen
 * and transform tests.
 */
package com.calronix.pablo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.calronix.pablo.AppLaunchTest;
import com.calronix.pablo.R;
import com.calronix.pablo.activities.ActivityShare;
import com.calronix.pablo.camera.CameraPreviewNative;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraPageTest {
    /**
     * One frame is 64 x 48 x 3 / 2 = 4608 bytes.
     */
    public static final int W = 64, H = 48;

    /** The launched app's camera page, on a device whose camera gives W x H frames. */
    static FragmentCameraNative cameraPage() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppLaunchTest.launch();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentCameraNative) {
                // The fragment's camera field is the preview view itself.
                CameraPreviewNative preview = ((FragmentCameraNative) f).camera;
                ShadowCamera.ShadowParameters device = Shadow.extract(preview.getCameraParameters());
                // The supported sizes are reset before W x H is added, so W x H is the only
                // preview size to choose.
                device.initSupportedPreviewSizes();
                device.addSupportedPreviewSize(W, H);
                // The window system resizes the surface: the preview picks the device's size.
                ((ShadowSurfaceView.FakeSurfaceHolder) preview.getHolder()).emitSurfaceChanged(PixelFormat.RGBA_8888, H * 4, W * 4);
                return (FragmentCameraNative) f;
            }
        // Reached only if the pager created no camera fragment.
        throw new AssertionError("no camera page");
    }

    /** A dark NV21 frame with a bright 2x2 dot at (x, y). */
    public static byte[] frame(int x, int y) {
        // The Y plane is W x H bytes at 16, the black level, followed by interleaved chroma at
        // half resolution, neutral at 128.
        byte[] f = new byte[W * H * 3 / 2];
        java.util.Arrays.fill(f, 0, W * H, (byte) 16);
        java.util.Arrays.fill(f, W * H, f.length, (byte) 128);
        for (int k = 0; k < 4; k++)
            f[(y + k / 2) * W + x + k % 2] = (byte) 235;
        // Every caller passes even x and y, so the dot fills exactly one chroma block, whose pair
        // starts at x.
        f[W * H + (y / 2) * W + x] = (byte) 200;      // V
        f[W * H + (y / 2) * W + x + 1] = (byte) 60;   // U
        return f;
    }

    public static void idle(long ms) {
        // Advances the looper clock by ms and runs whatever falls due; idle(0) runs only work that
        // is ready now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The last decoded frame of a video, as packed B, G, R bytes. */
    public static Frame lastFrame(String video) throws Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video);
        grabber.start();
        Frame last = null;
        for (Frame f; (f = grabber.grabImage()) != null; )
            last = f.clone();
        grabber.stop();
        return last;
    }

    public static int luma(ByteBuffer bgr, int x, int y) {
        // Assumes rows of exactly W x 3 = 192 bytes, a multiple of 64, so no row padding.
        int i = (y * W + x) * 3;
        // The weights 29, 150 and 77 sum to 256, about 0.114 B + 0.587 G + 0.299 R, and >> 8
        // divides by 256; white 255, 255, 255 gives 255.
        return (29 * (bgr.get(i) & 255) + 150 * (bgr.get(i + 1) & 255) + 77 * (bgr.get(i + 2) & 255)) >> 8;
    }

    @Test
    public void recordKeepsTheBrightestLightAndOpensTheShareScreen() throws Exception {
        FragmentCameraNative page = cameraPage();
        Activity activity = page.getActivity();
        // The first click starts recording.
        activity.findViewById(R.id.ibutton_camera_record).performClick();
        ShadowCamera device = shadowOf(page.camera.getCamera());
        for (int i = 0; i < 5; i++)
            device.invokePreviewCallback(frame(8 + 10 * i, 20));
        idle(1000);
        activity.findViewById(R.id.ibutton_camera_record).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());     // not before the stills are written

        Intent share = shareOpened(activity);
        assertEquals(ActivityShare.class.getName(), share.getComponent().getClassName());
        assertEquals("portrait", share.getStringExtra("orientation"));
        String video = share.getStringExtra("video");
        File image = new File(share.getStringExtra("image"));
        File flipped = new File(image.getPath().replace(".png", "flipped.png"));

        Frame last = lastFrame(video);
        assertEquals(W, last.imageWidth);
        assertEquals(H, last.imageHeight);
        ByteBuffer bgr = (ByteBuffer) last.image[0];
        for (int i = 0; i < 5; i++)
            assertTrue("dot " + i, luma(bgr, 9 + 10 * i, 21) > 150);
        // A point far from every dot must stay dark.
        assertTrue(luma(bgr, 30, 40) < 60);

        Bitmap still = BitmapFactory.decodeFile(image.getPath());
        Bitmap mirror = BitmapFactory.decodeFile(flipped.getPath());
        // The still is 48 wide and 64 high, the frame turned to portrait, which is why the loops
        // run y to W and x to H.
        assertEquals(H, still.getWidth());
        for (int y = 0; y < W; y += 3)
            for (int x = 0; x < H; x += 3)
                assertEquals(still.getPixel(x, y), mirror.getPixel(H - 1 - x, y));
    }

    /** Waits for the drawer task to write the stills, then for the screen that they open. */
    static Intent shareOpened(Activity activity) throws Exception {
        CountDownLatch stillsWritten = new CountDownLatch(1);     // queued behind the drawer task
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this latch counts down only after
        // earlier tasks have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(stillsWritten::countDown);
        assertTrue(stillsWritten.await(20, TimeUnit.SECONDS));
        // Runs the main-thread work the task posted, which starts the next screen.
        idle(0);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the settings popup, picks an item and moves the shared seek bar to progress. */
    static String setting(FragmentCameraNative page, int item, int progress) {
        page.getActivity().findViewById(R.id.ibutton_camera_settings).performClick();
        // The settings menu is the most recent popup window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(item).performClick();
        // Picking an item closes the popup and shows the property panel with its seek bar.
        assertFalse(popup.isShowing());
        assertEquals(View.VISIBLE, page.propertyll.getVisibility());
        ((SeekBar) page.getActivity().findViewById(R.id.sbar_camera_property)).setProgress(progress);
        return ((TextView) page.getActivity().findViewById(R.id.text_camera_propertydesc)).getText().toString();
    }

    static String countdown(FragmentCameraNative page) {
        return ((TextView) page.getActivity().findViewById(R.id.text_camera_countdown)).getText().toString();
    }

    @Test
    public void delayTimerCountsDownThenRecordsUntilStoppedByHand() throws Exception {
        FragmentCameraNative page = cameraPage();
        // Timer progress 3 reads "3".
        assertEquals("3", setting(page, R.id.ibutton_cmenu_timer, 3));
        page.getActivity().findViewById(R.id.ibutton_camera_record).performClick();
        // Runs the first countdown tick, which shows "3".
        idle(0);
        for (String shown : new String[]{"3", "2", "1"}) {
            assertEquals(shown, countdown(page));
            assertFalse(page.camera.isRecording());
            assertFalse(page.cameraButton.isClickable());
            idle(1000);
        }
        // After three seconds the countdown clears and recording begins.
        assertEquals("", countdown(page));
        assertTrue(page.camera.isRecording());
        // While recording, the record button shows the red square.
        assertEquals(R.drawable.camera_red_square, shadowOf(page.cameraButton.getDrawable()).getCreatedFromResId());
        shadowOf(page.camera.getCamera()).invokePreviewCallback(frame(0, 0));
        idle(60000);    // "Manual" exposure: never stops by itself
        assertTrue(page.camera.isRecording());
        page.cameraButton.performClick();
        assertFalse(page.camera.isRecording());
    }

    @Test
    public void exposureTimeStopsTheRecordingByItself() throws Exception {
        FragmentCameraNative page = cameraPage();
        // Exposure progress 0 reads "5 seconds".
        assertEquals("5 seconds", setting(page, R.id.ibutton_cmenu_iso, 0));
        page.getActivity().findViewById(R.id.ibutton_camera_record).performClick();
        shadowOf(page.camera.getCamera()).invokePreviewCallback(frame(0, 0));
        // 2.5 s into the 5 s exposure, the countdown reads "2".
        idle(2500);
        assertEquals("2", countdown(page));
        // At 4.9 s the recording is still on; by 5.1 s it has stopped by itself.
        idle(2400);
        assertTrue(page.camera.isRecording());
        idle(200);
        assertFalse(page.camera.isRecording());
        assertFalse(page.cameraButton.isClickable());
        assertEquals(ActivityShare.class.getName(), shareOpened(page.getActivity()).getComponent().getClassName());
        // The same button starts a second recording on this page, which also opens a share screen.
        page.cameraButton.performClick();     // the same view records again
        shadowOf(page.camera.getCamera()).invokePreviewCallback(frame(0, 0));
        page.cameraButton.performClick();
        assertNotNull(shareOpened(page.getActivity()));
    }

    @Test
    public void lightSensitivitySetsTheExposureCompensation() throws Exception {
        FragmentCameraNative page = cameraPage();
        SeekBar bar = page.getActivity().findViewById(R.id.sbar_camera_property);
        // Sensitivity progress 16 reads "2" on a bar whose maximum is 24, and the camera gets
        // exposure compensation 2.
        assertEquals("2", setting(page, R.id.ibutton_cmenu_sens, 16));
        assertEquals(24, bar.getMax());
        assertEquals(2, page.camera.getCamera().getParameters().getExposureCompensation());
    }

    @Test
    public void switchCameraSwapsBackAndFrontAndRestartsThePreview() throws Exception {
        FragmentCameraNative page = cameraPage();
        Camera back = page.camera.getCamera();
        page.getActivity().findViewById(R.id.ibutton_camera_switch).performClick();
        // Switching releases the old camera before opening id 1.
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera front = page.camera.getCamera();
        assertTrue(shadowOf(front).isPreviewing());
        // The front camera's preview is 640 wide and its fps range tops out at 15000, that is 15
        // fps in the API's thousandths.
        assertEquals(640, front.getParameters().getPreviewSize().width);
        int[] fps = new int[2];
        front.getParameters().getPreviewFpsRange(fps);
        assertEquals(15000, fps[1]);
        // A second switch goes back to camera 0.
        page.getActivity().findViewById(R.id.ibutton_camera_switch).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void tapOnThePreviewFocusesThere() throws Exception {
        FragmentCameraNative page = cameraPage();
        CameraPreviewNative preview = page.camera;
        long now = SystemClock.uptimeMillis();
        // A tap at the centre of the preview.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                preview.getWidth() / 2f, preview.getHeight() / 2f, 0));
        Camera.Area area = preview.getCamera().getParameters().getFocusAreas().get(0);
        // Focus areas use the camera's -1000..1000 space; a centre tap gives a 300-unit square
        // around 0.
        assertEquals(new android.graphics.Rect(-150, -150, 150, 150), area.rect);
        assertTrue(shadowOf(preview.getCamera()).hasRequestedAutoFocus());
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, preview.getWidth() - 1, 0, 0));
        // A tap at the top-right corner gives a 300-unit square set against that corner of the
        // range.
        assertEquals(new android.graphics.Rect(700, -1000, 1000, -700), preview.getCamera().getParameters().getFocusAreas().get(0).rect);
    }

    @Test
    public void rotationTurnsTheButtonsAndSetsTheOrientation() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        FragmentCameraNative page = cameraPage();
        // Gravity along -x reads as landscape, with a start angle of 270.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{-9.8f, 0, 0}).build());
        assertEquals("landscape", page.vidOrientation);
        assertEquals(270f, page.start, 0);
        assertNotNull(page.switchCamera.getAnimation());
        // Gravity along -y reads as portrait, with a start angle of 180.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0, -9.8f, 0}).build());
        assertEquals("portrait", page.vidOrientation);
        assertEquals(180f, page.start, 0);
        // Removing the fragment unregisters its accelerometer listener.
        page.getFragmentManager().beginTransaction().remove(page).commitNow();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void cancelLeavesTheScreen() throws Exception {
        FragmentCameraNative page = cameraPage();
        page.getActivity().findViewById(R.id.ibutton_camera_cancel).performClick();
        assertTrue(page.getActivity().isFinishing());
    }

    @Test
    public void foldingKeepsTheBrighterSourceAndMirrorsTheFrontCamera() {
        // The running frame's dot is at (10, 4).
        byte[] running = frame(10, 4);
        byte[] nv12 = running.clone();
        for (int i = W * H; i < nv12.length; i += 2) {   // the running frame is NV12: U, then V
            nv12[i] = running[i + 1];
            nv12[i + 1] = running[i];
        }
        // false means the back camera; frame(30, 4) is folded into nv12 in place.
        CameraPreviewNative.YUVtransform(nv12, frame(30, 4), W, H, false);
        assertEquals((byte) 235, nv12[4 * W + 30]);            // brighter camera pixel wins
        assertEquals((byte) 235, nv12[4 * W + 10]);            // brighter running pixel stays
        // Pixels dark in both sources stay at 16.
        assertEquals((byte) 16, nv12[20 * W + 20]);
        assertEquals((byte) 60, nv12[W * H + 2 * W + 30]);     // the bright block's chroma, as U, V
        assertEquals((byte) 200, nv12[W * H + 2 * W + 31]);
        // The running frame's own chroma at x = 10 is kept.
        assertEquals((byte) 60, nv12[W * H + 2 * W + 10]);

        // Front camera: the new dot at (50, 30) lands at column W - 1 - 50 = 13.
        CameraPreviewNative.YUVtransform(nv12, frame(50, 30), W, H, true);
        assertEquals((byte) 235, nv12[30 * W + W - 1 - 50]);   // front camera: mirrored left to right
        assertEquals((byte) 16, nv12[30 * W + 50]);
        // The mirrored chroma pair starts at W - 2 - 50 = 12 in chroma row 15, so its V byte is at
        // 13 and holds 200.
        assertEquals((byte) 200, nv12[W * H + 15 * W + W - 2 - 50 + 1]);
    }
}
