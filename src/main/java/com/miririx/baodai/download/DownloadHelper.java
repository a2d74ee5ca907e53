/*
 * Static helpers that put fetched files into app directories. startVideoDownload registers a video
 * download with the shared OkDownload manager, and saveBase64File decodes a Base64 payload and
 * writes it as an image file. Both first make sure their target directory exists, and report a
 * failure with a log entry and a toast.
 */
package com.miririx.baodai.download;

import android.util.Base64;

import com.blankj.utilcode.util.FileUtils;
import com.miririx.baodai.AppConfig;
import com.miririx.baodai.entity.VideoEntity;
import com.miririx.commonlib.util.LogUtils;
import com.miririx.commonlib.util.ToastUtils2;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DownloadHelper {

    /**
     * Returns null when the video directory cannot be created, so callers must check the result.
     * The task is keyed by the video's relative URL, carries the entity as extra1 and is saved.
     * This method never calls start on it. Files are written to TEMP_DIR, not VIDEO_DIR, and the
     * download pool's core size is set to three.
     */
    public static DownloadTask startVideoDownload(String baseUrl, VideoEntity video) {
        if (FileUtils.createOrExistsDir(AppConfig.VIDEO_DIR)) {

            OkDownload.getInstance().setFolder(AppConfig.TEMP_DIR);
            OkDownload.getInstance().getThreadPool().setCorePoolSize(3);
            LogUtils.info("FileHttp", "视频下载地址:" + OkDownload.getInstance().getFolder());

            GetRequest<File> request = OkGo.get(baseUrl + video.getUrl());

            return OkDownload.request(video.getUrl(), request)
                    .extra1(video)
                    .save();
        } else {
            LogUtils.error("FileHttp", "文件目录创建失败");
            ToastUtils2.show("下载异常");
        }
        return null;
    }

    /**
     * Returns true only after the whole array has been written; a missing directory or a write
     * error gives false. name is appended directly to IMG_DIR, so IMG_DIR must end with a
     * separator. Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is not
     * caught here.
     */
    public static boolean saveBase64File(String base64, String name) {
        if (FileUtils.createOrExistsDir(AppConfig.IMG_DIR)) {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);

            for (int i = 0; i < data.length; i++) {
                if (data[i] < 0) {
                    data[i] += 256;
                }
            }
            try (OutputStream out = new FileOutputStream(AppConfig.IMG_DIR + name)) {
                out.write(data);
                out.flush();
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            LogUtils.error("FileHttp", "文件目录创建失败");
            ToastUtils2.show("下载异常");
        }
        return false;
    }


}
