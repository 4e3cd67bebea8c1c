/*
 * Native frame folding for light painting: every pixel keeps the brightest light it has seen.
 */
#include <jni.h>
#include <string.h>

/*
 * Folds the camera's NV21 frame data into ret, the running frame, which is kept in NV12. Each
 * pixel keeps the brighter luma of the two; each 2x2 block takes its chroma from the source
 * whose block is brighter. A front-camera frame is mirrored left to right as it is folded
 * in, as its preview is.
 */
JNIEXPORT jstring JNICALL Java_com_calronix_pablo_camera_CameraPreviewNative_YUVtransform(
        JNIEnv *env, jclass cls, jbyteArray ret, jbyteArray data, jint width, jint height,
        jboolean front) {
    unsigned char *r = (*env)->GetPrimitiveArrayCritical(env, ret, NULL);
    unsigned char *d = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    unsigned char *rc = r + width * height;
    unsigned char *dc = d + width * height;
    for (int by = 0; by < height / 2; by++) {
        for (int bx = 0; bx < width / 2; bx++) {
            int sbx = front ? width / 2 - 1 - bx : bx;
            int rsum = 0, dsum = 0;
            for (int k = 0; k < 4; k++) {
                int y = 2 * by + k / 2;
                int x = 2 * bx + k % 2;
                unsigned char *rp = r + y * width + x;
                unsigned char dv = d[y * width + (front ? width - 1 - x : x)];
                rsum += *rp;
                dsum += dv;
                if (dv > *rp)
                    *rp = dv;
            }
            if (dsum > rsum) {
                /* NV21 stores V then U; NV12 stores U then V. */
                rc[by * width + 2 * bx] = dc[by * width + 2 * sbx + 1];
                rc[by * width + 2 * bx + 1] = dc[by * width + 2 * sbx];
            }
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, data, d, JNI_ABORT);
    (*env)->ReleasePrimitiveArrayCritical(env, ret, r, 0);
    return NULL;
}

/*
 * data and ret hold 3-byte pixels (B, G, R); help holds the brightest luma so far, one byte a
 * pixel. Each buffer's rows may be padded: its row stride is its capacity / height. A pixel of
 * data whose luma beats help is copied into ret, and help takes its luma.
 */
JNIEXPORT jstring JNICALL Java_com_calronix_pablo_camera_TransformVideoFFMPEG_RGBTransform(
        JNIEnv *env, jclass cls, jobject ret, jobject data, jobject help, jint width, jint height) {
    unsigned char *r = (*env)->GetDirectBufferAddress(env, ret);
    unsigned char *d = (*env)->GetDirectBufferAddress(env, data);
    unsigned char *h = (*env)->GetDirectBufferAddress(env, help);
    long rs = (*env)->GetDirectBufferCapacity(env, ret) / height;
    long ds = (*env)->GetDirectBufferCapacity(env, data) / height;
    long hs = (*env)->GetDirectBufferCapacity(env, help) / height;
    for (long y = 0; y < height; y++) {
        for (long x = 0; x < width; x++) {
            unsigned char *p = d + y * ds + 3 * x;
            int luma = (29 * p[0] + 150 * p[1] + 77 * p[2]) >> 8;
            if (luma > h[y * hs + x]) {
                h[y * hs + x] = (unsigned char) luma;
                memcpy(r + y * rs + 3 * x, p, 3);
            }
        }
    }
    return NULL;
}
