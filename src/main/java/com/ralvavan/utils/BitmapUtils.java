package com.ralvavan.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class BitmapUtils {

    /**
     * Decodes the image read from the stream (e.g. a decrypted document file), sub-sampled so that
     * its larger side is at most maxSize. The stream is closed. With a null stream the file at
     * path is decoded.
     */
    public static Bitmap getOptimizedBitmap(String path, InputStream in, int maxSize) throws IOException {
        if (in == null) {
            return getOptimizedBitmap(path, maxSize);
        }
        byte[] data;
        try {
            // The whole stream is buffered because decoding takes two passes (bounds, then
            // pixels), and a stream can be read only once.
            data = IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Fills only outWidth/outHeight and allocates no pixels. For data that is not an image
        // they stay -1, the sample stays 1, and the second decode returns null.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, maxSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static Bitmap getOptimizedBitmap(String path, int maxSize) {
        // A missing path gives null instead of a decode attempt.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, maxSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap getOptimizedBitmap(Resources res, int resId, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, maxSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Smallest power of two that brings the larger side down to maxSize or less.
     */
    private static int computeSampleSize(int width, int height, int maxSize) {
        // For example, 3000x2000 with maxSize 1024 tries 3000, then 1500, then 750, and returns 4.
        // A maxSize of 0 or less always gives 1.
        int sample = 1;
        int larger = Math.max(width, height);
        if (maxSize > 0) {
            while (larger / sample > maxSize) {
                sample *= 2;
            }
        }
        return sample;
    }

    /**
     * Scales the bitmap and recycles the source when a new bitmap was created.
     */
    public static Bitmap createScaledBitmapNRecycle(Bitmap src, int width, int height, boolean filter) {
        Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, filter);
        // createScaledBitmap can hand back src itself, and recycling it would destroy the result.
        if (scaled != src) {
            src.recycle();
        }
        return scaled;
    }

    /**
     * Returns a copy of the bitmap, size px wider and taller, with a soft shadow of the given
     * color cast down-left: the image sits at (size, 0).
     */
    public static Bitmap addShadow(Bitmap src, int size, int color) {
        int w = src.getWidth();
        int h = src.getHeight();
        // For example, 100x50 with size 10 gives 110x60.
        Bitmap result = Bitmap.createBitmap(w + size, h + size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(color);
        // BlurMaskFilter needs a radius above 0, so a size of 0 draws a hard-edged shadow.
        float radius = size / 2f;
        if (radius > 0) {
            shadowPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
        }
        // inset by the blur radius on the outer sides so the blur stays inside the bitmap
        canvas.drawRect(new RectF(radius, size, w + radius, h + radius), shadowPaint);
        // Drawn after the shadow so the image covers it.
        canvas.drawBitmap(src, size, 0, null);
        return result;
    }

    /**
     * Decodes an image of the document (through InputStreamFactory, which decrypts it when the
     * document is crypted) when the path names an existing file, else the asset of that path.
     * Returns null when neither can be decoded.
     */
    public static Bitmap decodeDecryptBitmapFromFileOrAsset(Context context, String path) {
        if (path == null) {
            return null;
        }
        InputStream in = null;
        try {
            if (new File(path).isFile()) {
                in = InputStreamFactory.getInstance().createInputStream(path);
            } else {
                // Asset paths are relative to the assets root, so a leading slash is dropped.
                String assetPath = path.startsWith("/") ? path.substring(1) : path;
                in = context.getAssets().open(assetPath);
            }
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Returns a blurred copy of the bitmap (box blur, three passes per axis, which approaches a
     * gaussian blur of the given radius). Null in, null out.
     */
    public static Bitmap fastblur(Bitmap src, int radius) {
        if (src == null) {
            return null;
        }
        // A mutable ARGB_8888 copy lets setPixels work and leaves src untouched. The result is
        // null when the copy fails.
        Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        // A radius below 1 returns an unblurred copy.
        if (bitmap == null || radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Rows go from pixels to temp and columns from temp back to pixels, so each pass ends with
        // the result in pixels.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, temp, w, h, radius, true);
            boxBlur(temp, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * One box-blur pass along rows (horizontal) or columns, edges clamped.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        // With radius 2 the window is 5, and each output channel is its window sum divided by 5.
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * w : line;
            int a = 0, r = 0, g = 0, b = 0;
            // Primes the window for index 0. Clamping repeats the edge pixel for the positions
            // outside the line.
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                // >>> keeps alpha values of 128 and up from sign-extending.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                // Slides the window: the pixel at i - radius leaves and the one at i + radius + 1
                // enters. Each pixel costs the same whatever the radius.
                int pOut = in[start + clamp(i - radius, length) * step];
                int pIn = in[start + clamp(i + radius + 1, length) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    public static long getByteCount(Bitmap bitmap) {
        return bitmap == null ? 0 : bitmap.getAllocationByteCount();
    }

    /**
     * Draws the view, at its current size, into a new bitmap (null when it has no size yet).
     */
    public static Bitmap loadBitmapFromView(View view) {
        int w = view.getWidth();
        int h = view.getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Offsets by the scroll so the visible area, not the content origin, lands in the bitmap.
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        return bitmap;
    }
}
