/*
 * Produces a mirrored copy of an mp4 on a background thread and posts the outcome to the main
 * looper. The outcome goes into static fields and an optional listener. flipVideo starts a flip
 * and CancelRunning stops one. Both go through the static running thread: a posted result is
 * applied only if its thread is still the one in running. FFmpeg chooses a vertical or horizontal
 * flip from the clip's display rotation, so the picture looks mirrored left to right as it is
 * shown.
 */
package com.calronix.pablo.camera;

import android.content.Context;
import android.os.Handler;

import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import java.io.File;

/**
 * Makes a mirrored copy of a clip off the main thread: "clip.mp4" gives "clipflipped.mp4". The
 * clip is mirrored left to right as it is seen, so a clip shown turned by 90 degrees has its
 * stored frames flipped top to bottom. The result is published on the main thread.
 */
public class VideoFlipper {
    /**
     * Set on the main thread when a flip is published; it is null when the flip failed.
     */
    public static String flippedVideoPath = null;
    public static boolean flipFinished = false;
    public static FlippingDoneListener flippingDoneListener = null;

    /**
     * The flip whose result may still be published; CancelRunning clears it so that thread's
     * posted result is dropped.
     */
    private static Thread running = null;
    /**
     * The output path of the last flip started; CancelRunning deletes this file.
     */
    private static String runningPath = null;

    public interface FlippingDoneListener {
        void OnFinish(String flippedVideoPath);
    }

    public static void flipVideo(Context context, final String path) {
        final Handler handler = new Handler(context.getMainLooper());
        // Every ".mp4" in the path is replaced, for example "/cache/clip.mp4" becomes
        // "/cache/clipflipped.mp4".
        final String outPath = path.replace(".mp4", "flipped.mp4");
        running = new Thread() {
            @Override
            public void run() {
                // The result is null when flip returns false, which happens after an exception or
                // an interrupt.
                final String result = flip(path, outPath) ? outPath : null;
                // Kept so the main-thread check can tell whether this thread was cancelled or
                // replaced before its result arrived.
                final Thread self = this;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A cancelled flip publishes nothing.
                        if (running != self)
                            return;
                        // Clears running so that a later CancelRunning finds nothing to stop and
                        // leaves the finished file alone.
                        running = null;
                        flippedVideoPath = result;
                        flipFinished = true;
                        if (flippingDoneListener != null)
                            flippingDoneListener.OnFinish(result);
                    }
                });
            }
        };
        // Set before start so CancelRunning, once it sees this thread, deletes this flip's output.
        runningPath = outPath;
        running.start();
    }

    /**
     * Stops a running flip, waits for it and removes its partial file.
     */
    public static void CancelRunning(Context context) {
        Thread t = running;
        if (t == null)
            return;
        // Cleared before interrupting so the posted result, if one is already queued, fails the
        // running != self check.
        running = null;
        t.interrupt();
        try {
            // Waiting until flip has stopped and released the recorder keeps the delete below from
            // racing the writer.
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The output is deleted even if the thread had already finished and posted its result,
        // because that result is now dropped.
        new File(runningPath).delete();
    }

    private static boolean flip(String path, String outPath) {
        try {
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
            grabber.start();
            double rotation = grabber.getDisplayRotation();
            // The rounded quarter turns decide the filter: 90 or 270 degrees gives 1 or 3, odd, so
            // "vflip"; 0 or 180 gives 0 or 2, so "hflip".
            String mirror = Math.round(rotation / 90) % 2 != 0 ? "vflip" : "hflip";
            // The filter works on stored frames, not the shown size, which is why the turned case
            // needs a vertical flip.
            FFmpegFrameFilter filter = new FFmpegFrameFilter(mirror, grabber.getImageWidth(), grabber.getImageHeight());
            filter.setPixelFormat(grabber.getPixelFormat());
            filter.start();
            FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(outPath, grabber.getImageWidth(), grabber.getImageHeight());
            recorder.setFormat("mp4");
            recorder.setFrameRate(grabber.getFrameRate());
            // Carrying the rotation over makes players show the mirrored copy turned the same way
            // as the source.
            recorder.setDisplayRotation(rotation);
            recorder.start();
            Frame frame;
            boolean done = true;
            while ((frame = grabber.grabImage()) != null) {
                // The interrupt is checked once per frame. A cancelled flip still closes the
                // recorder below, leaving a partial file for CancelRunning to delete, and reports
                // false.
                if (Thread.currentThread().isInterrupted()) {
                    done = false;
                    break;
                }
                filter.push(frame);
                Frame mirrored;
                // One pushed frame can yield zero or more filtered frames, so the filter is
                // drained after every push.
                while ((mirrored = filter.pull()) != null)
                    recorder.record(mirrored);
            }
            // Release order is recorder, filter, grabber; this runs on both a completed and an
            // interrupted pass.
            recorder.stop();
            recorder.release();
            filter.stop();
            filter.release();
            grabber.stop();
            grabber.release();
            return done;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
