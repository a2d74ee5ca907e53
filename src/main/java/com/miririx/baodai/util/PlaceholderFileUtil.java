/*
 * Removes a file and its media store entry by path; an empty path does nothing.
 */
package com.miririx.baodai.util;

import android.content.Context;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

/**
 * 占位文件：为相机预先在媒体库登记的图片文件。改为选择本地图片时，删除文件及其媒体库记录
 */
public class PlaceholderFileUtil {

    public static void deletePlaceholderFile(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            // The delete result is ignored, and the media store row is removed next even when the
            // file was already gone.
            file.delete();
        }
        try {
            // Rows are matched on the DATA column equal to the path; resolver errors are logged
            // and swallowed.
            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", new String[]{path});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
