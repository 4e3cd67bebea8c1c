/*
 * Robolectric tests for the share screen that follows a recording. They cover playback sized to
 * the clip, the flip button's mirrored copy, sharing through chooser intents, Facebook result
 * banners, save and back, hiding the controls, and the banner queue. share() encodes a real short
 * clip, creates empty still files beside it, and registers the clip and its future mirrored copy
 * with the shadow media player. It then launches ActivityShare with video, image and orientation
 * extras. Flip tests run VideoFlipper's real thread and drain the main looper until its result is
 * published.
 */
package com.calronix.pablo.activities;

import static com.calronix.pablo.fragments.CameraPageTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.calronix.pablo.AppLaunchTest;
import com.calronix.pablo.R;
import com.calronix.pablo.camera.VideoEncoder;
import com.calronix.pablo.camera.VideoFlipper;
import com.calronix.pablo.fragments.CameraPageTest;
import com.calronix.pablo.helpers.InternalNotificationManager;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {
    /**
     * The same 64 x 48 size as the camera page tests, so the buffers from CameraPageTest.frame fit
     * the encoder.
     */
    static final int W = CameraPageTest.W, H = CameraPageTest.H;

    /** A clip recorded as the camera page records it: a bright dot moving along y = 10, x = 8..48. */
    public static String clip(String name) throws Exception {
        // For example, clip("clip") writes <cache>/clip.mp4, and the flipper later writes
        // <cache>/clipflipped.mp4 beside it.
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".mp4").getPath();
        // The clip runs at 30 fps with a display rotation of 90, so VideoFlipper treats it as
        // turned and picks a vertical flip.
        VideoEncoder encoder = new VideoEncoder(path, W, H, 30, 90);
        // x = 8, 12, ..., 48 gives eleven frames.
        for (int x = 8; x <= 48; x += 4)
            encoder.encodeNV12Frame(CameraPageTest.frame(x, 10));
        encoder.finish();
        return path;
    }

    static ActivityShare share() throws Exception {
        String video = clip("clip");
        String image = video.replace(".mp4", ".png");
        // The still and its mirrored name exist as empty files, so the back test can check that
        // all three files are deleted.
        new FileOutputStream(image).close();
        new FileOutputStream(image.replace(".png", "flipped.png")).close();
        // Both paths get a 1000 ms duration and no preparation delay in the shadow player; the
        // controls test relies on that second.
        for (String p : new String[]{video, video.replace(".mp4", "flipped.mp4")})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The device's decoder reports the clip's size as shown: turned by 90 degrees.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // With W = 64 and H = 48, the player reports 48 wide and 64 high.
            ReflectionHelpers.setField(shadow, "videoWidth", H);
            ReflectionHelpers.setField(shadow, "videoHeight", W);
        });
        // "portrait" is the orientation the camera page sends when it opens this screen.
        Intent intent = new Intent().putExtra("video", video).putExtra("image", image).putExtra("orientation", "portrait");
        return Robolectric.buildActivity(ActivityShare.class, intent).setup().get();
    }

    static void assertPlaying(String path, ActivityShare activity) {
        // The data source tells which file, original or mirrored, the player was last given.
        assertEquals(DataSource.toDataSource(path), shadowOf(activity.mediaPlayer).getDataSource());
    }

    static View flipped(Activity activity) throws Exception {
        View flip = activity.findViewById(R.id.ibutton_cpost_flip);
        flip.performClick();
        // Polls up to 200 times at 50 ms, about 10 s, and drains the main looper each time so the
        // flipper's posted result can run.
        for (int i = 0; i < 200 && !VideoFlipper.flipFinished; i++) {
            Thread.sleep(50);
            idle(0);
        }
        return flip;
    }

    static Intent shared(Activity activity) {
        // Shares go through a chooser, so the actual share intent is read from its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static String banner(Activity activity) {
        return ((TextView) activity.findViewById(R.id.notification_box)).getText().toString();
    }

    @After
    public void letBannersEnd() {
        // Advances the looper clock 10 s after each test so banners queued or delayed by the test
        // finish.
        idle(10000);
    }

    @Test
    public void playsTheClipSizedToItsAspectRatio() throws Exception {
        ActivityShare activity = share();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayer).getState());
        assertPlaying(activity.videopath, activity);
        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        // The height follows the reported 48:64 shape; on a 480-wide screen, 64 / 48 x 480 gives
        // 640.
        assertEquals((int) ((float) W / H * screenWidth), activity.surfaceView.getLayoutParams().height);
    }

    @Test
    public void flipPlaysAMirroredCopyAndTogglesAndSharesIt() throws Exception {
        ActivityShare activity = share();
        String original = activity.videopath;
        String flipped = original.replace(".mp4", "flipped.mp4");
        // Before any flip, the Instagram option shares the still image, not the clip.
        activity.findViewById(R.id.check_cpost_instagram).performClick();
        Intent image = shared(activity);
        assertEquals("image/*", image.getType());
        assertEquals(Uri.fromFile(new File(activity.imagepath)), image.getParcelableExtra(Intent.EXTRA_STREAM));

        View flip = flipped(activity);
        assertPlaying(flipped, activity);
        FFmpegFrameGrabber a = new FFmpegFrameGrabber(original), b = new FFmpegFrameGrabber(flipped);
        a.start();
        b.start();
        // The copy keeps the source's 90-degree display rotation.
        assertEquals(90, b.getDisplayRotation(), 0.5);
        Frame fa = a.grabImage(), fb = b.grabImage();
        // Grabbed frames are packed B, G, R, so offset +1 is green; a row is 64 x 3 = 192 bytes, a
        // multiple of 64, so (y * W + x) * 3 needs no stride. The 40 tolerance allows for encoding
        // loss.
        ByteBuffer pa = (ByteBuffer) fa.image[0], pb = (ByteBuffer) fb.image[0];
        for (int y = 0; y < H; y++)   // shown turned by 90 degrees, so mirrored top to bottom
            for (int x = 0; x < W; x++)
                assertEquals(pa.get((y * W + x) * 3 + 1) & 255, pb.get(((H - 1 - y) * W + x) * 3 + 1) & 255, 40);
        a.stop();
        b.stop();

        // Later clicks switch between the original and the mirrored copy.
        flip.performClick();
        assertPlaying(original, activity);
        flip.performClick();
        assertPlaying(flipped, activity);
        activity.findViewById(R.id.check_cpost_twitter).performClick();
        // Twitter shares the clip that is playing, here the mirrored copy.
        Intent video = shared(activity);
        assertEquals("video/*", video.getType());
        assertEquals(Uri.fromFile(new File(flipped)), video.getParcelableExtra(Intent.EXTRA_STREAM));
        flip.performClick();
        assertPlaying(original, activity);

        activity = share();     // a clip that can't be read: the flip fails, the original stays
        // share() has rewritten clip.mp4 at the same path, so original still names this screen's
        // video; deleting it makes the flip's grabber throw.
        new File(activity.videopath).delete();
        flipped(activity);
        // A flip that yields no path shows this error banner.
        assertEquals("Failed to flip video", banner(activity));
        activity.findViewById(R.id.check_cpost_twitter).performClick();
        assertEquals(Uri.fromFile(new File(original)), shared(activity).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void facebookShareReportsItsResultInABanner() throws Exception {
        ActivityShare activity = share();
        activity.findViewById(R.id.check_cpost_fb).performClick();
        // Facebook is started for a result; the chooser's inner intent carries the video type.
        Intent sheet = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/*", ((Intent) sheet.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // Feeding RESULT_OK back to the screen produces the success banner.
        shadowOf(activity).receiveResult(sheet, Activity.RESULT_OK, null);
        assertEquals("Share to Facebook successful", banner(activity));
        // Advances 3 s, the step the banner test waits between banners, so the cancel banner is
        // the one showing next.
        idle(3000);
        activity.findViewById(R.id.check_cpost_fb).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("Facebook share cancelled", banner(activity));
    }

    @Test
    public void saveKeepsTheFilesAndBackDeletesThem() throws Exception {
        ActivityShare activity = share();
        // Save returns to the launcher screen, finishes the share screen and keeps the video.
        activity.findViewById(R.id.button_cpost_save).performClick();
        assertEquals(ActivityCameraLights.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(new File(activity.videopath).exists());

        activity = share();
        // Back also returns to the launcher, but deletes the video and both stills.
        activity.findViewById(R.id.back).performClick();
        assertEquals(ActivityCameraLights.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        for (String p : new String[]{activity.videopath, activity.imagepath, activity.flippedImagePath})
            assertFalse(p, new File(p).exists());
    }

    @Test
    public void controlsHideAndShowAgain() throws Exception {
        ActivityShare activity = share();
        View controls = activity.findViewById(R.id.ll_cpost_controls);
        // A tap on the controls hides them, and a tap on the video surface brings them back.
        controls.performClick();
        assertEquals(View.GONE, controls.getVisibility());
        activity.findViewById(R.id.surface_cpost_video).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        controls.performClick();
        // 1000 ms is exactly the clip duration set in share().
        idle(1000);     // the clip ends: controls come back and playback loops
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertTrue(activity.mediaPlayer.isLooping());
    }

    @Test
    public void bannersShowOneAtATimeInTheirStyles() throws Exception {
        TextView box = share().findViewById(R.id.notification_box);
        // Three banners queued at once show in call order, each replaced after 3 s.
        InternalNotificationManager.showError("first");
        InternalNotificationManager.showMessage("second");
        InternalNotificationManager.showSuccessDelayed("third");
        String[] texts = {"first", "second", "third"};
        // Background and text colour for error, plain message and success, in that order.
        int[][] colours = {{0xffb70000, 0xffffffff}, {0xffffffff, 0xff000000}, {0xff00b700, 0xffffffff}};
        for (int i = 0; i < 3; i++) {
            assertEquals(texts[i], box.getText().toString());
            assertEquals(colours[i][0], ((ColorDrawable) box.getBackground()).getColor());
            assertEquals(colours[i][1], box.getCurrentTextColor());
            idle(3000);
        }
        // The delayed variant waits 1000 ms; at 999 ms the last banner's text is still shown.
        InternalNotificationManager.showMessageDelayed("later");
        idle(999);
        assertEquals("third", box.getText().toString());
        idle(1);
        assertEquals("later", box.getText().toString());
    }

    @Test
    public void bannersWithoutANotificationBoxAreToasts() throws Exception {
        // The launcher screen has no notification box, so banners fall back to toasts.
        InternalNotificationManager.setCurrentActivity(AppLaunchTest.launch());
        InternalNotificationManager.showSuccess("saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        // A toast appears at once, even right after another banner, because nothing is queued.
        InternalNotificationManager.showError("not queued");
        assertEquals("not queued", ShadowToast.getTextOfLatestToast());
    }
}
