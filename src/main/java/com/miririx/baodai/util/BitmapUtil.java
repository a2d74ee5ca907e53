/*
 * Loads, reorients, downsizes and encodes images. Decoding first subsamples by a power of two and
 * then scales the long side to an exact limit. Rotation uses the EXIF angle, and compression and
 * Base64 export both go through in-memory JPEG bytes. A network helper downloads raw image bytes
 * with the shared OkHttp client and Base64-encodes them without decoding them.
 */
package com.miririx.baodai.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import com.miririx.commonlib.callback.HttpManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 图片工具：读取、缩放、旋转、压缩及与 Base64 互转
 */
public class BitmapUtil {

    /**
     * 压缩后的目标大小（字节）
     */
    private static final int COMPRESS_MAX_BYTES = 100 * 1024;
    /**
     * Quality used for the first compression attempt and for every Base64 export.
     */
    private static final int JPEG_QUALITY = 90;

    /**
     * 读取照片的旋转角度（EXIF）
     *
     * @param path 图片路径
     * @return 0、90、180 或 270
     */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // Orientations other than the three plain rotations, such as mirrored ones, fall to 0;
            // a file that cannot be read also gives 0 through the caught IOException.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 按角度顺时针旋转图片
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        // A multiple of 360, including 0 and -360, returns the same instance; otherwise a new
        // bitmap is created and the input is not recycled.
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 按采样率读取图片：宽高都不小于 reqSize 的前提下取最大的 2 的幂次采样率，省内存
     */
    public static Bitmap decodeScaledBitmap(String path, int reqSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only reads the dimensions into options, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // The sample size doubles while halving again still keeps both sides at least reqSize. For
        // 4000x3000 with reqSize 1000, size 2 passes (2000, 1500) but size 4 fails (1000, 750), so
        // the decode is 2000x1500.
        while (options.outWidth / (sampleSize * 2) >= reqSize && options.outHeight / (sampleSize * 2) >= reqSize) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 读取原图，长边超过 maxSize 时按比例缩小到 maxSize
     */
    public static Bitmap decodeOriginBitmap(String path, int maxSize) {
        Bitmap bitmap = decodeScaledBitmap(path, maxSize);
        if (bitmap == null) {
            return null;
        }
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longSide <= maxSize) {
            return bitmap;
        }
        // Continuing that example with maxSize 1000, the long side of 2000 gives scale 0.5 and a
        // 1000x750 result; Math.max keeps each side at least 1 pixel.
        float scale = maxSize / (float) longSide;
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap can hand back the same instance, so the source is recycled only when
        // a new bitmap was made.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * 读取原尺寸图片
     */
    public static Bitmap decodeBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * 降低 JPEG 质量直到不超过 100KB（最低质量 10），返回压缩后的图片
     */
    public static Bitmap compressBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = JPEG_QUALITY;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Quality steps through 90, 80 and so on down to 10, at most eight retries; if even
        // quality 10 is over 100 KB, that last output is used anyway. The result is decoded from
        // those bytes, so it keeps its dimensions but carries JPEG loss, and the input is not
        // recycled.
        while (out.size() > COMPRESS_MAX_BYTES && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        byte[] data = out.toByteArray();
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * 图片转 Base64（JPEG，不换行），图片为空时返回空串
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG output carries no alpha channel, and NO_WRAP keeps the string on one line.
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Base64 转图片，内容不是图片时返回 null
     */
    public static Bitmap base64ToBitmap(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return null;
        }
        try {
            // Malformed Base64 throws IllegalArgumentException, while bytes that are not an image
            // make decodeByteArray return null; the caller gets null in both cases.
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 转成可编码的 ARGB_8888 图片
     */
    public static Bitmap toBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            return bitmap;
        }
        // The copy is immutable because the second argument is false.
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * 下载图片并转成 Base64（不换行）
     *
     * @param url 图片地址
     */
    public static String fetchUrlAsBase64(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        // execute blocks the calling thread. Try-with-resources closes the response on every path,
        // and the whole body is read into memory before it is encoded.
        try (Response response = HttpManager.getClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("下载失败 " + response.code() + " " + url);
            }
            return Base64.encodeToString(body.bytes(), Base64.NO_WRAP);
        }
    }
}
