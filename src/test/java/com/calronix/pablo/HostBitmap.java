package com.calronix.pablo;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Host support: Robolectric's legacy Bitmap keeps no pixels for a bitmap made through a
 * transforming Matrix, where a device does. Each source pixel is mapped through the matrix here,
 * so rotated and mirrored bitmaps keep their pixels on the host too. Robolectric also reads a
 * ByteBuffer given to copyPixelsFromBuffer as big-endian ARGB ints, where a device takes its
 * bytes as pixel memory, R, G, B, A; that is done here as a device does.
 */
@Implements(value = Bitmap.class, isInAndroidSdk = false)
public class HostBitmap extends ShadowLegacyBitmap {
    @Implementation
    protected static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix matrix, boolean filter) {
        Bitmap out = ShadowLegacyBitmap.createBitmap(src, x, y, width, height, matrix, filter);
        if (matrix == null || matrix.isIdentity())
            return out;
        RectF bounds = new RectF(0, 0, width, height);
        matrix.mapRect(bounds);
        float[] p = new float[2];
        for (int sy = 0; sy < height; sy++)
            for (int sx = 0; sx < width; sx++) {
                p[0] = sx + 0.5f;
                p[1] = sy + 0.5f;
                matrix.mapPoints(p);
                out.setPixel((int) Math.floor(p[0] - bounds.left), (int) Math.floor(p[1] - bounds.top),
                        src.getPixel(x + sx, y + sy));
            }
        return out;
    }

    @Implementation
    protected void copyPixelsFromBuffer(Buffer src) {
        if (!(src instanceof ByteBuffer)) {
            super.copyPixelsFromBuffer(src);
            return;
        }
        ByteBuffer rgba = (ByteBuffer) src;
        int[] argb = new int[getWidth() * getHeight()];
        for (int i = 0; i < argb.length; i++)
            argb[i] = (rgba.get() & 255) << 16 | (rgba.get() & 255) << 8 | rgba.get() & 255 | rgba.get() << 24;
        super.copyPixelsFromBuffer(IntBuffer.wrap(argb));
    }
}
