/*
 * Robolectric tests for TransformVideoFFMPEG. The class turns an mp4 into a "_pablo" video and png
 * still that keep every light position of the clip. It reports the outcome as a toast and refuses
 * a non-mp4 path when constructed. transform runs a conversion and waits up to about 20 s for its
 * callback. trail writes a five-frame clip with a dot that moves diagonally, so the result can be
 * checked pixel by pixel.
 */
package com.calronix.pablo.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calronix.pablo.fragments.CameraPageTest;
import com.calronix.pablo.helpers.InternalNotificationManager;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class TransformVideoFFMPEGTest {
    /**
     * Filled by the callback with the video and image paths; it stays null until the callback
     * runs.
     */
    String[] result;

    void transform(String path) throws Exception {
        // With no current activity, the result messages appear as toasts the tests can read.
        InternalNotificationManager.setCurrentActivity(null);
        new TransformVideoFFMPEG(path).startTransform((video, image) -> result = new String[]{video, image});
        // Up to 400 polls of 50 ms, about 20 s, each draining the main looper so a callback posted
        // there can run.
        for (int i = 0; i < 400 && result == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A BGR row of 176 x 3 = 528 bytes is not a multiple of 64, so pixel reads below go through
     * imageStride.
     */
    static final int W = 176, H = 144;     // grabbed rows are padded to a multiple of 64 bytes

    /** Five frames, each a red 2x2 dot on a dark ground at (20 + 30 i, 16 + 24 i), and sound. */
    static String trail() throws Exception {
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "trail.mp4").getPath();
        // The last argument is one audio channel, so the clip also carries sound.
        FFmpegFrameRecorder encoder = new FFmpegFrameRecorder(path, W, H, 1);
        encoder.setFrameRate(30);
        encoder.start();
        for (int i = 0; i < 5; i++) {
            // The last dot, i = 4, sits at (140, 112), which with its 2 x 2 size stays inside 176
            // x 144.
            int x = 20 + 30 * i, y = 16 + 24 * i;
            byte[] nv12 = new byte[W * H * 3 / 2];
            // The luma plane is dark at 20 and all chroma is neutral at 128 before the dot is
            // drawn.
            Arrays.fill(nv12, 0, W * H, (byte) 20);
            Arrays.fill(nv12, W * H, nv12.length, (byte) 128);
            for (int k = 0; k < 4; k++)
                nv12[(y + k / 2) * W + x + k % 2] = (byte) 220;
            // The chroma row y / 2 covers two luma rows; x is always even, so x and x + 1 form one
            // U, V pair.
            nv12[W * H + y / 2 * W + x] = 64;               // U
            nv12[W * H + y / 2 * W + x + 1] = (byte) 255;   // V
            encoder.recordImage(W, H, Frame.DEPTH_UBYTE, 1, W, avutil.AV_PIX_FMT_NV12, ByteBuffer.wrap(nv12));
            // 1470 silent samples per frame; at 30 fps that is 1470 x 30 = 44100 per second.
            encoder.recordSamples(ShortBuffer.allocate(1470));
        }
        encoder.stop();
        return path;
    }

    @Test
    public void transformKeepsTheWholeTrailOfTheLight() throws Exception {
        String clip = trail();
        transform(clip);
        // The outputs sit beside the input: trail.mp4 gives trail_pablo.mp4 and trail_pablo.png.
        assertEquals(clip.replace(".mp4", "_pablo.mp4"), result[0]);
        assertEquals(clip.replace(".mp4", "_pablo.png"), result[1]);
        assertEquals("Video Converted", ShadowToast.getTextOfLatestToast());

        Frame last = CameraPageTest.lastFrame(result[0]);
        ByteBuffer bgr = (ByteBuffer) last.image[0];
        BufferedImage still = ImageIO.read(new File(result[1]));
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                // i picks the nearest dot column, clamped to 0..4, and dx, dy are the offsets from
                // that dot; for x = 85, i = 2 and dx = 5, so the pixel is not part of a dot.
                int i = Math.min(4, Math.max(0, (x - 20) / 30)), dx = x - 20 - 30 * i, dy = y - 16 - 24 * i;
                boolean dot = dx >= 0 && dx < 2 && dy >= 0 && dy < 2;
                // Pixels within 12 of the line x = 20 + (y - 16) x 5 / 4, which runs through every
                // dot, are skipped unless they are a dot, so only dots and far background are
                // checked.
                if (!dot && Math.abs(x - 20 - (y - 16) * 5 / 4) < 12)
                    continue;   // around the trail
                // In the packed B, G, R frame, offset +2 is red and +0 is blue.
                int red = bgr.get(y * last.imageStride + 3 * x + 2) & 255, blue = bgr.get(y * last.imageStride + 3 * x) & 255;
                int argb = still.getRGB(x, y), stillRed = argb >> 16 & 255, stillBlue = argb & 255;
                String at = x + "," + y;
                assertEquals("still opaque at " + at, 255, argb >>> 24);
                if (dot) {
                    assertTrue("video red at " + at, red > 150 && red > blue + 40);
                    assertTrue("still red at " + at, stillRed > 150 && stillRed > stillBlue + 40);
                } else {
                    assertTrue("video dark at " + at, red < 60 && blue < 60);
                    assertTrue("still dark at " + at, stillRed < 60 && stillBlue < 60);
                }
            }
    }

    @Test
    public void onlyMp4PathsAreTaken() throws Exception {
        try {
            // The constructor rejects the path before any conversion work starts.
            new TransformVideoFFMPEG("/videos/clip.avi");
            fail();
        } catch (TransformVideoFFMPEG.FormatException expected) {
        }
    }

    @Test
    public void anUnreadableVideoReportsUnhandledFormat() throws Exception {
        // A file named .mp4 that holds plain text, so the grabber cannot open it.
        File bad = File.createTempFile("bad", ".mp4");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not a video".getBytes());
        }
        transform(bad.getPath());
        // On failure both paths come back null and the toast names the format.
        assertNull(result[0]);
        assertNull(result[1]);
        assertEquals("Unhandled Video Format", ShadowToast.getTextOfLatestToast());
    }
}
