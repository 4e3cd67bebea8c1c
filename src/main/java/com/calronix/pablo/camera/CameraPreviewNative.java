/*
 * A SurfaceView that shows the camera preview, lets the user tap to focus, and records video from
 * the preview frames. When recording starts, preview output moves to an offscreen SurfaceTexture.
 * Each callback frame is converted by the native YUVtransform into the shared maxFrame buffer, two
 * of every three are passed to a VideoEncoder, and a background SurfaceDrawer repaints the latest
 * frame on the view's own canvas. The surface callbacks open and release the camera.
 * surfaceChanged picks the largest preview size and a fixed fps range, and applyCameraParameters
 * restarts the preview and reads back width and height, which startRecording needs for its
 * buffers. stopRecording ends both loops and finishes the encoder; its listener fires after the
 * drawer has saved the last frame as PNGs.
 */
package com.calronix.pablo.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary;

public class CameraPreviewNative extends SurfaceView implements SurfaceHolder.Callback {
    // import native library
    static {
        // Provides the native YUVtransform declared in this class.
        System.loadLibrary("yuv");
    }
    private Camera mCamera = null;
    private SurfaceHolder mHolder;
    private boolean recording = false;
    /**
     * True means no frame has arrived since startRecording. The first callback frame clears it and
     * creates the encoder and drawer, and stopRecording checks it to know whether anything was
     * encoded.
     */
    private boolean firstFrameReceived = true;
    boolean front = false;
    MediaPlayer mMediaPlayer;
    VideoEncoder videoEncoder;
    byte[] previewFrame;
    byte[] maxFrame;
    IntBuffer imageBuffer;
    Canvas canvas;
    SurfaceTexture surfaceTexture;
    private int screenWidth;
    /**
     * width and height hold the preview size read back in applyCameraParameters and stay zero
     * until that has run. startRecording sizes its buffers from them.
     */
    private int height;
    private int width;
    /**
     * Set once a camera frame has been converted into maxFrame; SurfaceDrawer paints nothing until
     * then.
     */
    private boolean recordedAFrame=false;

    private Activity mActivity;
    private String videoPath;
    private String imagePath;
    private int fps;
    private Camera.Parameters cameraParams;
    private OnFinishedListener finishedListener;

    public CameraPreviewNative(Activity mActivity,String videoPath,String imagePath) {
        super(mActivity.getApplicationContext());

        this.mActivity = mActivity;
        this.videoPath = videoPath;
        this.imagePath = imagePath;
        try {
            front=false;
            mCamera = Camera.open();
        } catch (Exception e) {
            mCamera = null;
            e.printStackTrace();
        }

        // -1 means no fixed fps range has been found yet, and surfaceChanged then falls back to
        // 24.
        fps=-1;
        // A busy or missing camera is opened again in surfaceCreated.
        if (mCamera != null)
            cameraParams = mCamera.getParameters();
        // The camera renders into this offscreen texture during recording, which leaves the view's
        // own surface for SurfaceDrawer to lock and draw on.
        surfaceTexture = new SurfaceTexture(10);
        mHolder = getHolder();
        mHolder.addCallback(this);

    }



    /**
     * Fully releases the current camera before opening the other one. surfaceChanged is re-run to
     * pick a size and fps range from the new camera's parameters; it reads only the holder, so the
     * zero arguments are ignored.
     */
    public void switchCameras() throws IOException {
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
        front = !front;
        // Id 0 is used for the back camera and 1 for the front.
        mCamera = Camera.open(front==false?0:1);

        cameraParams = mCamera.getParameters();
        surfaceChanged(getHolder(), 0, 0, 0);
    }

    public Camera.Parameters getCameraParameters() {
        return cameraParams;
    }

    public void setCameraParameters(Camera.Parameters cp) {

        cameraParams = cp;

        applyCameraParameters();
    }

    /**
     * Unlike setCameraParameters, this pushes parameters straight to the camera without stopping
     * the preview or replacing the preview callback, so a recording in progress keeps its
     * callback.
     */
    public void setCameraParametersWithoutStopping(Camera.Parameters cp) {
        cameraParams = cp;
        mCamera.setParameters(cameraParams);
    }

    public boolean isRecording() {
        return recording;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        // surfaceDestroyed releases the camera and sets it to null, so returning to the view
        // reopens whichever camera front selects; cameraParams is kept if already set.
        if (mCamera == null) {
            mCamera = Camera.open(front==false?0:1);
            if (cameraParams == null)
                cameraParams = mCamera.getParameters();
        }
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();


        } catch (IOException e) {
            Log.d("Camera Preview", "Error setting camera surface created preview: " + e.getMessage());
        }
    }

    @Override

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * start is rounded: 0.3 gives 0 and a rotation of 90 for the encoder, while 0.6 gives 1 and a
     * rotation of 0. width and height must already be set by applyCameraParameters.
     */
    public void startRecording(float start) {
        recording = true;
        firstFrameReceived = true;
        int rot =0;
        if(Math.round(start)==0){
            rot=90;
        }

        Log.d("camPreview", "START: " + Float.toString(start));
        try {
            mCamera.stopPreview();
            // Moving the preview off mHolder is what allows SurfaceDrawer to lock that surface's
            // canvas.
            mCamera.setPreviewTexture(surfaceTexture);

            final int rotation=rot;

            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                // Counts converted frames. Frames whose count is a multiple of 3 are converted and
                // shown but not encoded, so frames 1 and 2 are encoded and frame 3 is skipped.
                int fcounter = 0;
                public void onPreviewFrame(byte[] data, Camera camera) {
                    if (isRecording()) {
                        if (firstFrameReceived) {
                            firstFrameReceived = false;
                            // The encoder is created with a fixed 30 fps, whatever the fps field
                            // holds.
                            videoEncoder = new VideoEncoder(videoPath, width, height, 30,rotation);
                            Log.d("CameraDebug", "Created Drawer");
                            new SurfaceDrawer().execute();
                            Log.d("CameraDebug", "Executed Drawer");


                        }



                        // Writes into the same maxFrame array that SurfaceDrawer reads.
                        YUVtransform(maxFrame,data,width,height,front);
                        recordedAFrame=true;
                        fcounter++;
                        // we encode this raw frame
                        if(fcounter%3!=0)
                            videoEncoder.encodeNV12Frame(maxFrame);




                            Log.d("CameraDebug", "Frame Processed");


                    }
                }
            });

            // A YUV 4:2:0 frame needs width*height luma bytes plus half that again for chroma;
            // 640x480 gives 460800 bytes. The buffer is created before startPreview, so it exists
            // when the first frame arrives.
            maxFrame=ByteBuffer.allocate(width * height * 3 / 2).array();
            for (int i = 0; i < width * height * 3 / 2; i++) {
                maxFrame[i] = 0;
            }
            // One int per pixel for the RGBA output that SurfaceDrawer turns into a bitmap.
            imageBuffer = IntBuffer.allocate(width*height);
            mCamera.startPreview();


        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the converted frame into ret from data; front is set for the front camera.
     */
    public static native String YUVtransform(byte[] ret, byte[] data, int width, int height, boolean front);

    /**
     * Repaints the latest frame rotated on the canvas while recording is true. It then saves the
     * last frame as a PNG and a mirrored copy.
     */
    class SurfaceDrawer extends AsyncTask<Void,Void,Void> {
        Bitmap rgbbmp;
        protected Void doInBackground(Void... params) {
            Log.d("CameraDebug","In background");
            Matrix matrix = new Matrix();
            // Rotates the canvas 90 degrees about (0, height); the destination rectangle in
            // drawBitmap is given in this rotated space.
            matrix.postRotate(90f, 0, height);
            while (recording) {
                Log.d("CameraDebug","Looping");
                try {
                    synchronized (mHolder) {
                        Log.d("CameraDebug", "Synchronized");
                        // Loops without painting until the preview callback has converted at least
                        // one frame.
                        if(!recordedAFrame)
                            continue;
                        canvas = mHolder.lockCanvas();
                        if (canvas == null)
                            continue;
                        Log.d("CameraDebug","Locked");
                        canvas.setMatrix(matrix);
                        // grab new previewFrame

                        previewFrame = maxFrame;


                        GPUImageNativeLibrary.YUVtoRBGA(previewFrame, width, height, imageBuffer.array());
                        rgbbmp = Bitmap.createBitmap(imageBuffer.array(), width, height, Bitmap.Config.ARGB_8888);




                        canvas.drawBitmap(rgbbmp,
                                new Rect(0, 0, width, height),
                                new Rect(-height, -canvas.getWidth() + height, canvas.getHeight() - height,
                                        height), null);
                    }
                    Log.d("CameraDebug","Displayed");
                } catch (Exception e) {
                    Log.d("CameraDebug","EXCEPTIon");
                    e.printStackTrace();
                } finally {
                    if (canvas != null) {
                        mHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
            // Once recording is false, a copy of the last converted frame is saved twice. bmpp is
            // that frame rotated 90 degrees; bmpflip is flipped vertically and then rotated, which
            // mirrors it in the final orientation.
            previewFrame = maxFrame.clone();
            Matrix m = new Matrix();
            m.postRotate(90);
            GPUImageNativeLibrary.YUVtoRBGA(previewFrame, width, height, imageBuffer.array());
            Bitmap bmp=Bitmap.createBitmap(imageBuffer.array(), width, height, Bitmap.Config.ARGB_8888);
            Bitmap bmpp=Bitmap.createBitmap(bmp, 0, 0, width, height, m, true);
            Matrix m2=new Matrix();
            m2.postScale(1,-1);
            m2.postRotate(90);
            Bitmap bmpflip=Bitmap.createBitmap(bmp, 0, 0, width, height, m2, true);
            try {
                FileOutputStream out = new FileOutputStream(imagePath);
                bmpp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                // "shot.png" becomes "shotflipped.png"; replace changes every ".png" in the path.
                FileOutputStream out2 = new FileOutputStream(imagePath.replace(".png","flipped.png"));
                bmpflip.compress(Bitmap.CompressFormat.PNG, 100, out2);
                out2.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground returns; finishedListener is the one
            // stored by stopRecording.
            finishedListener.onFinished();
        }
    }
    /**
     * The listener fires once SurfaceDrawer has written the PNGs, or right away when no frame
     * arrived, so nothing was encoded and no drawer runs.
     */
    public void stopRecording(OnFinishedListener listener) {
        // Turning this off stops both the callback's per-frame work and the SurfaceDrawer loop.
        recording = false;
        if (firstFrameReceived) {
            listener.onFinished();
            return;
        }
        // The encoder is finished at once, while the drawer goes on to save the PNGs and then
        // calls the stored listener.
        videoEncoder.finish();
        finishedListener = listener;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (mCamera != null) {
            mHolder = holder;

            // Starts from the first listed size and only moves to a size larger in both
            // dimensions. For 640x480, 1280x720 and 1920x1080 that ends at 1920x1080; a size
            // larger in only one dimension is skipped.
            List<Camera.Size> sizes=cameraParams.getSupportedPreviewSizes();
            Camera.Size s=sizes.get(0);
            for(Camera.Size size:sizes){
                if(size.width>s.width&&size.height>s.height) {
                    s=size;
                }
            }
            cameraParams.setPreviewSize(s.width,s.height);
            List<int[]> fpsRanges=cameraParams.getSupportedPreviewFpsRange();
            // The last fixed range in the list wins. fps comes from the upper bound of the list's
            // last entry, which is in thousandths: 30000 gives 30.
            for(int [] fpsRange:fpsRanges){
                if(fpsRange[0]==fpsRange[1]){
                    cameraParams.setPreviewFpsRange(fpsRange[0],fpsRange[1]);
                    fps=fpsRanges.get(fpsRanges.size()-1)[1]/1000;
                }
            }
            // Reached only when no listed range has equal lower and upper bounds.
            if(fps==-1)
                fps=24;
            Log.d("Camera Preview","FPS is " + fps);
            // Preview frames arrive as NV21, the layout the recording callback hands to
            // YUVtransform.
            cameraParams.setPreviewFormat(ImageFormat.NV21);
            cameraParams.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            cameraParams.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
            applyCameraParameters();
        }
    }

    /**
     * Does nothing without a camera. Otherwise it stops the preview, sets portrait display
     * orientation, applies cameraParams, and rebinds the display with an empty callback, which
     * replaces any recording callback. It then restarts the preview and reads back width and
     * height.
     */
    private void applyCameraParameters() {

        if (mCamera != null && mHolder.getSurface() != null) {
            try {
                mCamera.stopPreview(); // stop preview before making changes
            } catch (Exception e) {
                e.printStackTrace();
            }

            mCamera.setDisplayOrientation(90);
            mCamera.setParameters(cameraParams);

            try {
                // Hook up preview display to SurfaceHolder mHolder
                mCamera.setPreviewDisplay(mHolder);
                // attach callback that will be called when a new frame is produced by the camera
                mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                    public void onPreviewFrame(byte[] data, Camera camera) {
                    }
                });

                // start displaying fresh camera data
                mCamera.startPreview();
                // Read back from the camera rather than from cameraParams, so width and height
                // reflect the parameters the camera now holds.
                height=mCamera.getParameters().getPreviewSize().height;
                width=mCamera.getParameters().getPreviewSize().width;
                Log.d("CameraPreview", "height: " + Integer.toString(height) + "  width: " + Integer.toString(width));


                Log.d("CameraPreview", "");


            } catch (Exception e) {
                Log.d("Camera Preview", "Error starting camera surface changed preview: " + e.getMessage());
            }
        }
    }



    public interface OnFinishedListener {
        public abstract void onFinished();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // reset the MediaPlayer so it plays from the beginning after we touch the screen

        if (mCamera == null) {
            if (mMediaPlayer != null) {
                mMediaPlayer.seekTo(0);
                mMediaPlayer.start();
            }
        } else {
            // Lets user touch the screen to change the focus area
            Rect focusRect = calculateFocusArea(event.getX(), event.getY(), 300);


            // The area is set only where the camera reports focus-area support; autofocus still
            // runs either way.
            if (cameraParams.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();

                // 1000 is the highest weight Camera.Area accepts.
                focusAreas.add(new Camera.Area(focusRect, 1000));
                cameraParams.setFocusAreas(focusAreas);
            }
            try {
                // Any focus already running is cancelled before the new area is applied and focus
                // restarts.
                mCamera.cancelAutoFocus();
                mCamera.setParameters(cameraParams);
                mCamera.startPreview();
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        if (success)
                            Log.d("Camera Preview View", "Focus successful");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onTouchEvent(event);
    }


    // Maps a touch point into the camera's -1000..1000 focus coordinate space
    private Rect calculateFocusArea(float x, float y, int focusAreaSize) {
        // Scales the view coordinate from 0..size to -1000..1000. On a 1080-wide view, x=540 gives
        // 0, which clamps to -150 for a rect of -150..150; x=1080 gives 1000, which clamps to 700
        // for 700..1000.
        int left = clamp(Float.valueOf((x / this.getWidth()) * 2000 - 1000).intValue(), focusAreaSize);
        int top = clamp(Float.valueOf((y / this.getHeight()) * 2000 - 1000).intValue(), focusAreaSize);
        return new Rect(left, top, left + focusAreaSize, top + focusAreaSize);
    }

    /**
     * Returns the left or top edge of an area centred on the coordinate. Near the ±1000 limits it
     * switches to the edge that keeps the whole area inside them.
     */
    private int clamp(int touchCoordinateInCameraReper, int focusAreaSize) {
        int result;
        // With a size of 300, 900 + 150 exceeds 1000, so 900 gives 700 and -900 gives -1000. Both
        // keep the whole 300-unit area inside the range.
        if (Math.abs(touchCoordinateInCameraReper) + focusAreaSize / 2 > 1000) {
            if (touchCoordinateInCameraReper > 0) {
                result = 1000 - focusAreaSize;
            } else {
                result = -1000;
            }
        } else {
            result = touchCoordinateInCameraReper - focusAreaSize / 2;
        }
        return result;
    }

    /**
     * Returns null after surfaceDestroyed or a failed open.
     */
    public Camera getCamera(){
        return mCamera;
    }
}
