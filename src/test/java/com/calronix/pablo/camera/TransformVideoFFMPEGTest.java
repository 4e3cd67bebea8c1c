package com.calronix.pablo.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calronix.pablo.activities.ShareScreenTest;
import com.calronix.pablo.fragments.CameraPageTest;
import com.calronix.pablo.helpers.InternalNotificationManager;

import org.bytedeco.javacv.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class TransformVideoFFMPEGTest {
    String[] result;

    void transform(String path) throws Exception {
        InternalNotificationManager.setCurrentActivity(null);
        new TransformVideoFFMPEG(path).startTransform((video, image) -> result = new String[]{video, image});
        for (int i = 0; i < 400 && result == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void transformKeepsTheWholeTrailOfTheLight() throws Exception {
        String clip = ShareScreenTest.clip("dot");
        transform(clip);
        assertEquals(clip.replace(".mp4", "_pablo.mp4"), result[0]);
        assertEquals(clip.replace(".mp4", "_pablo.png"), result[1]);
        assertEquals("Video Converted", ShadowToast.getTextOfLatestToast());

        Frame last = CameraPageTest.lastFrame(result[0]);
        ByteBuffer pixels = (ByteBuffer) last.image[0];
        BufferedImage still = ImageIO.read(new File(result[1]));
        for (int x = 8; x <= 48; x += 4) {
            assertTrue("video x=" + x, (pixels.get((11 * last.imageWidth + x) * 3 + 1) & 255) > 150);
            assertTrue("still x=" + x, (still.getRGB(x, 11) >> 8 & 255) > 150);
        }
        assertTrue((pixels.get((40 * last.imageWidth + 30) * 3 + 1) & 255) < 60);
        assertTrue((still.getRGB(30, 40) >> 8 & 255) < 60);
    }

    @Test
    public void onlyMp4PathsAreTaken() throws Exception {
        try {
            new TransformVideoFFMPEG("/videos/clip.avi");
            fail();
        } catch (TransformVideoFFMPEG.FormatException expected) {
        }
    }

    @Test
    public void anUnreadableVideoReportsUnhandledFormat() throws Exception {
        File bad = File.createTempFile("bad", ".mp4");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not a video".getBytes());
        }
        transform(bad.getPath());
        assertNull(result[0]);
        assertNull(result[1]);
        assertEquals("Unhandled Video Format", ShadowToast.getTextOfLatestToast());
    }
}
