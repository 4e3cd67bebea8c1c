package com.calronix.pablo.camera;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;

import java.nio.ByteBuffer;

/**
 * Encodes NV12 frames of one size into an mp4 at a fixed frame rate. The rotation is stored as
 * the video's display rotation, so players turn the frames upright.
 */
public class VideoEncoder {
    private FFmpegFrameRecorder recorder;
    private int width;
    private int height;

    public VideoEncoder(String path, int width, int height, int fps, int rotation) {
        this.width = width;
        this.height = height;
        recorder = new FFmpegFrameRecorder(path, width, height);
        recorder.setFormat("mp4");
        recorder.setFrameRate(fps);
        recorder.setDisplayRotation(rotation);
        try {
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }
    }

    public void encodeNV12Frame(byte[] frame) {
        try {
            recorder.recordImage(width, height, Frame.DEPTH_UBYTE, 1, width, avutil.AV_PIX_FMT_NV12,
                    ByteBuffer.wrap(frame));
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }
    }

    public void finish() {
        try {
            recorder.stop();
            recorder.release();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }
    }
}
