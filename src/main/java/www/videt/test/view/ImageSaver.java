/*
 * Writes a Bitmap as a JPEG at quality 90 into a videt folder under the public DCIM directory,
 * names the file by the current time in milliseconds and returns its absolute path. If the folder
 * can't be made or the write throws, it logs through AppLog and returns null.
 */
package www.videt.test.view;

import android.graphics.Bitmap;
import android.os.Environment;

import www.videt.test.utils.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 把拍下的照片存为 JPEG（存储卡 DCIM/videt 目录）
 */
public class ImageSaver {

    public static String saveBitmap(Bitmap bitmap) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "videt");
        if (!dir.exists() && !dir.mkdirs()) {
            AppLog.error("ImageSaver", "mkdirs fail " + dir);
            return null;
        }
        // Two saves in the same millisecond get the same name, and the second overwrites the
        // first.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            AppLog.error("ImageSaver", "save fail " + e.getMessage());
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
