/*
 * Re-encodes an mp4 by reading its image frames with FFmpegFrameGrabber and passing each one
 * through the native RGBTransform. The output goes into one reused result frame, with a
 * one-channel scratch frame alongside it. Result frames are recorded into a new mp4 at the
 * source's frame rate and bitrate, and the final result frame is saved as a PNG. Output paths are
 * derived from the input path. startTransform runs blocking on the caller's thread; its listener
 * overload runs it in TransformAsync, which reports the outcome through notifications and the
 * listener.
 */
package com.calronix.pablo.camera;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.calronix.pablo.helpers.InternalNotificationManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

public class TransformVideoFFMPEG {
    static {
        // Provides the native RGBTransform.
        System.loadLibrary("yuv");
    }
    FFmpegFrameRecorder recorder;
    FFmpegFrameGrabber grabber;
     long duration;
     int mVideoWidth;
     int mVideoHeight;
     String inputVideoPath;
     String outputVideoPath;
     String outputImagePath;
     TransformFinishedListener listener;
     ByteBuffer buffer;

     public TransformVideoFFMPEG(String path) throws IOException, FormatException {
          // contains, not a suffix check, so any path with ".mp4" anywhere passes. replace changes
          // every occurrence: "clip.mp4" gives "clip_pablo.mp4" and "clip_pablo.png".
          if (!path.contains(".mp4"))
               throw new FormatException("Only mp4 format is supported");

          inputVideoPath = path;
          outputVideoPath = inputVideoPath.replace(".mp4", "_pablo.mp4");
          outputImagePath = inputVideoPath.replace(".mp4", "_pablo.png");
          try {
               // A creation failure is only logged and grabber stays null. startTransform then
               // throws, and TransformAsync reports that as a failed conversion.
               grabber = FFmpegFrameGrabber.createDefault(inputVideoPath);
          } catch (FrameGrabber.Exception e) {
               e.printStackTrace();
          }
          buffer = ByteBuffer.allocate(mVideoWidth * mVideoHeight);
     }

     public static class FormatException extends Exception {
          public FormatException(String message) {
               super(message);
          }
     }

     public static native String RGBTransform(ByteBuffer ret, ByteBuffer data, ByteBuffer help, int width, int height);

     public interface TransformFinishedListener {
          void OnTransformFinished(String pablovideopath, String pabloimagepath);
     }

     /**
      * Blocks until the whole video has been processed and returns the output video path.
      * Dimensions come from the first image frame, so a file with no image frames throws here.
      */
     public String startTransform() throws Exception {
          grabber.start();

          // Picture frames only: an mp4's sound frames carry no image.
          Frame frame = grabber.grabImage();
          // ret is never cleared inside the loop, so RGBTransform sees the previous output as well
          // as the new frame in buf and the scratch in temp.
          Frame resultframe=new Frame(frame.imageWidth,frame.imageHeight,frame.imageDepth,frame.imageChannels);
          Frame tempframe=new Frame(frame.imageWidth,frame.imageHeight,frame.imageDepth,1);
          ByteBuffer ret = (ByteBuffer) resultframe.image[0];
          ByteBuffer temp = (ByteBuffer) tempframe.image[0];
          // A new Frame's memory is uninitialised: the running frame and its scratch start dark.
          ret.put(new byte[ret.capacity()]).rewind();
          temp.put(new byte[temp.capacity()]).rewind();
          recorder = FFmpegFrameRecorder.createDefault(this.outputVideoPath, frame.imageWidth, frame.imageHeight);
          // The output copies the source's frame rate and bitrate.
          recorder.setFrameRate(grabber.getFrameRate());
          recorder.setVideoBitrate(grabber.getVideoBitrate());
          recorder.start();
          // The loop stops at the end of the video stream.
          while(frame!=null && frame.image.length > 0) {
               //transform
               ByteBuffer buf = (ByteBuffer) frame.image[0];


               RGBTransform(ret, buf, temp, frame.imageWidth, frame.imageHeight);
               // Records the current content of the single result frame, which is overwritten on
               // each iteration.
               recorder.record(resultframe);
               frame=grabber.grabImage();
          }
          recorder.stop();
          recorder.release();
          grabber.stop();

          final AndroidFrameConverter converter = new AndroidFrameConverter();
          // After the loop, resultframe holds the output for the last frame, so the PNG matches
          // the end of the video. A PNG failure is only logged, and the video path is still
          // returned.
          Bitmap display = converter.convert(resultframe);
          try {
               FileOutputStream out = new FileOutputStream(outputImagePath);
               display.compress(Bitmap.CompressFormat.PNG, 100, out);
               out.close();
          }
          catch(Exception e){
               e.printStackTrace();
          }
          return outputVideoPath;
     }

     /**
      * The listener is kept in a field, so a later call replaces it before its own task reports.
      */
     public void startTransform(TransformFinishedListener listener) {
          this.listener = listener;
          new TransformAsync().execute();
     }

     class TransformAsync extends AsyncTask<String, Integer, String> {


          @Override
          protected String doInBackground(String... params) {
               String ret = null;

               try {
                    ret = startTransform();
               } catch (Exception e) {
                    e.printStackTrace();
               }


               return ret;
          }

          @Override
          protected void onPostExecute(String s) {
               // A null result means startTransform threw.
               if (s == null) {
                    InternalNotificationManager.showError("Unhandled Video Format");
                    if (listener != null)
                         listener.OnTransformFinished(null, null);
                    return;
               }
               InternalNotificationManager.showSuccess("Video Converted");

               // Reports the paths from the fields rather than the returned string.
               if (listener != null)
                    listener.OnTransformFinished(outputVideoPath, outputImagePath);

          }

     }

}
