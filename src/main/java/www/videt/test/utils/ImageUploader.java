/*
 * Posts one Base64 image as form parameters with a fixed processID to the upload address,
 * asynchronously through OkHttpUtils. The outcome is only logged, under a tag taken from the
 * context's class name, and callers get no result back.
 */
package www.videt.test.utils;

import android.content.Context;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * 上传视频封面帧（Base64 的 JPEG），与视频上传同一地址
 */
public class ImageUploader {
    /** 上传地址；系统属性 baodai.upload.url 可指向别处 */
    public static final String DEFAULT_UPLOAD_URL = "http://203.0.113.10/fileadmin/uploadFileAction_commonRun.action";
    private final String tag;

    public ImageUploader(Context context) {
        // Only the class name is kept, not the context itself.
        this.tag = context.getClass().getSimpleName();
    }

    public static String getUploadUrl() {
        // When the system property is set, it overrides the built-in address on every call.
        return System.getProperty("baodai.upload.url", DEFAULT_UPLOAD_URL);
    }

    public void upload(String imageBase64) {
        Map<String, String> params = new HashMap<>();
        params.put("processID", "aia.fileAdminService.videoImageUpload");
        params.put("image", imageBase64);
        OkHttpUtils.post()
                .url(getUploadUrl())
                .params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        AppLog.error(tag, "封面上传失败：" + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        AppLog.info(tag, "封面上传完成：" + response);
                    }
                });
    }
}
