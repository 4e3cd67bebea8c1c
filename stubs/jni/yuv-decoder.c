/*
 * Stand-in: a host build of GPUImage's native yuv-decoder library, whose served AAR holds it for
 * Android only. Only YUVtoRBGA, the one member the app calls, is here.
 */
#include <jni.h>

static int clamp(int v) {
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

/* Decodes an NV12 frame (Y plane, then interleaved U and V) into opaque ARGB ints. */
JNIEXPORT void JNICALL Java_jp_co_cyberagent_android_gpuimage_GPUImageNativeLibrary_YUVtoRBGA(
        JNIEnv *env, jclass cls, jbyteArray yuv, jint width, jint height, jintArray out) {
    unsigned char *in = (*env)->GetPrimitiveArrayCritical(env, yuv, NULL);
    jint *argb = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    unsigned char *uv = in + width * height;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int l = in[y * width + x];
            int u = uv[(y / 2) * width + (x & ~1)] - 128;
            int v = uv[(y / 2) * width + (x & ~1) + 1] - 128;
            int r = clamp(l + (1436 * v >> 10));
            int g = clamp(l - ((352 * u + 731 * v) >> 10));
            int b = clamp(l + (1815 * u >> 10));
            argb[y * width + x] = (jint) (0xFF000000u | r << 16 | g << 8 | b);
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, out, argb, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, yuv, in, JNI_ABORT);
}
