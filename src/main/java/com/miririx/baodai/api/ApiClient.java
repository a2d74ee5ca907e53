/*
 * Sends the app's server requests and saves downloaded files. Nearly every endpoint method builds
 * a HeaderEntity whose function and method strings name the server action, and most also sign it.
 * sendRequest then wraps the header and payload in a RequestEntity and posts it to the "mobile"
 * path; ResponseHandler parses the reply and calls the ResultCallback. downloadFile and
 * recognizeImage use the same ApiService but bypass that envelope. The single instance and its
 * ApiService are built once on first getInstance, and all methods then share them.
 */
package com.miririx.baodai.api;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Environment;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.EncryptUtils;
import com.miririx.baodai.AppConfig;
import com.miririx.baodai.BDApplication;
import com.miririx.baodai.helper.SpStore;
import com.miririx.baodai.entity.BaseEntity;
import com.miririx.baodai.entity.HeaderEntity;
import com.miririx.baodai.entity.ImageResultEntity;
import com.miririx.baodai.entity.RequestEntity;
import com.miririx.baodai.entity.UserInfoEntity;
import com.miririx.baodai.entity.VersionReqEntity;
import com.miririx.commonlib.callback.HttpManager;
import com.miririx.commonlib.util.LogUtils;
import com.miririx.commonlib.callback.ResultCallback;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.RequestBody;

public class ApiClient {
    /**
     * volatile makes a thread that sees a non-null instance also see the fully constructed object,
     * which the unlocked first check in getInstance depends on.
     */
    private volatile static ApiClient instance;
    /**
     * Static and assigned only inside the private constructor, so it is non-null once getInstance
     * has returned.
     */
    private static ApiService apiService;
    /**
     * Read by downloadFile's success handler, so setCallback must run before a download completes.
     */
    PathCallback pathCallback;

    /**
     * 构造方法私有化，以保证单例
     */
    private ApiClient() {
        BDApplication.getInstance().getApplicationContext();
        //通信组件初始化
        Retrofit.Builder retrofit = new Retrofit.Builder();
        // Relative paths such as ApiService's "mobile" resolve against this base URL, so changing
        // it moves every envelope request.
        retrofit.baseUrl(AppConfig.getBdMobileUrl());
        retrofit.client(HttpManager.getClient());
        retrofit.addConverterFactory(GsonConverterFactory.create());
        retrofit.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        // 回调在主线程执行（Android 上 Retrofit 的默认做法；宿主 JVM 上须显式指定）
        retrofit.callbackExecutor(new Handler(Looper.getMainLooper())::post);
        // Creates the ApiService proxy whose methods turn into HTTP calls through the client,
        // converters and adapters set above.
        apiService = retrofit.build().create(ApiService.class);
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from building two clients.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    /**
     * 生物识别登录
     */
    public void biologyToLogin(BaseEntity data, ResultCallback callBack) {
        // The function "user" plus method "biologyToLogin" select the server action; signing
        // before sending puts the user code, timestamp, sign and token index into the header. The
        // endpoint methods below follow the same three steps.
        HeaderEntity head = new HeaderEntity();
        head.setFunction("user");
        head.setMethod("biologyToLogin");
        signRequest(head);
        sendRequest(head, data, callBack);
    }

    /**
     * 检查认证步骤
     */
    public void checkCertificationStep(BaseEntity data, ResultCallback callBack) {
        HeaderEntity head = new HeaderEntity();
        head.setFunction("user");
        head.setMethod("checkCertificationStep");
        signRequest(head);
        sendRequest(head, data, callBack);
    }

    /**
     * 签名登录
     */
    public void signToLogin(BaseEntity data, ResultCallback callBack) {
        HeaderEntity head = new HeaderEntity();
        head.setFunction("user");
        head.setMethod("signToLogin");
        signRequest(head);
        sendRequest(head, data, callBack);
    }

    /**
     * APP升级
     */
    public void upgradeVersion(BaseEntity data, ResultCallback callBack) {
        HeaderEntity head = new HeaderEntity();
        // This header is not passed to signRequest, so it carries no user code, timestamp or sign.
        head.setFunction("checkVersion");
        head.setMethod("versionUpVue");

        // The payload is built here from the app's package name and flag "1".
        VersionReqEntity entity = new VersionReqEntity();
        entity.setPackageName(AppUtils.getAppPackageName());
        entity.setFlag("1");
        sendRequest(head, entity, callBack);
    }

    /**
     * 培训视频列表
     */
    public void getTrainVideos(BaseEntity data, ResultCallback callBack) {
        HeaderEntity head = new HeaderEntity();
        head.setFunction("personalCenter");
        head.setMethod("getTrainVideoList");
        signRequest(head);
        sendRequest(head, data, callBack);
    }

    /**
     * NCIIC信息比对
     */
    public void nciicCompare(BaseEntity data, ResultCallback callBack) {
        HeaderEntity head = new HeaderEntity();
        head.setFunction("user");
        head.setMethod("nciicCompare");
        signRequest(head);
        sendRequest(head, data, callBack);
    }

    /**
     * 手势密码设置
     */
    public void signSetting(BaseEntity data, ResultCallback callBack) {
        HeaderEntity head = new HeaderEntity();
        head.setFunction("user");
        head.setMethod("signSetting");
        signRequest(head);
        sendRequest(head, data, callBack);
    }

    /**
     * 培训记录
     */
    public void trainingRecord(BaseEntity data, ResultCallback callBack) {
        HeaderEntity head = new HeaderEntity();
        head.setFunction("user");
        head.setMethod("trainingRecord");
        signRequest(head);
        sendRequest(head, data, callBack);
    }

    /**
     * 更新身份证照片
     */
    public void updateIdCardImg(BaseEntity data, ResultCallback callBack) {
        HeaderEntity head = new HeaderEntity();
        head.setFunction("user");
        head.setMethod("updateCertificationIdCardImg");
        signRequest(head);
        sendRequest(head, data, callBack);
    }

    /**
     * 提交视频结果
     */
    public void videoResult(BaseEntity data, ResultCallback callBack) {
        HeaderEntity head = new HeaderEntity();
        head.setFunction("user");
        head.setMethod("videoResult");
        signRequest(head);
        sendRequest(head, data, callBack);
    }

    /**
     * 回调接口
     */
    public interface PathCallback {
        void onSaved(String path);
    }

    /**
     * Replaces any earlier listener; only the latest one is told about later downloads.
     */
    public void setCallback(PathCallback callback) {
        this.pathCallback = callback;
    }

    /**
     * 下载文件
     *
     * @param imgUrl   图片地址
     * @param fileName 文件名称
     * @param dirPath  保存路径
     */
    @SuppressLint("CheckResult")
    public void downloadFile(String imgUrl, String fileName, String dirPath) {
        // The download runs on the io scheduler and the file write on the computation scheduler.
        // The saved path reaches pathCallback on the main thread, while an error is only printed
        // and the callback is not called.
        apiService.fetchUrl(imgUrl).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation()).map(body -> {
            InputStream is = body.byteStream();
            String path = dirPath;
            // A null or empty dirPath falls back to a "shareData" folder under external storage.
            if (TextUtils.isEmpty(path)) {
                path = Environment.getExternalStorageDirectory().toString() + File.separator + "shareData";
            }
            File dir = new File(path);
            //创建文件
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(path + File.separator + fileName);
            // An existing file with the same name is deleted, so each download replaces it.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                byte[] buf = new byte[1024];
                int len = is.read(buf);
                // read returns -1 at end of stream, which ends the loop. For example, 2500 bytes
                // are written as chunks of 1024, 1024 and 452.
                while (len > 0) {
                    fos.write(buf, 0, len);
                    len = is.read(buf);
                }
            } finally {
                is.close();
                fos.close();
            }

            // The same path string built above is the value passed on to the subscriber.
            return path + File.separator + fileName;
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(path -> {
            pathCallback.onSaved(path);
        }, Throwable::printStackTrace);
    }

    /**
     * 身份证识别
     *
     * @param url  API接口
     * @param file 图片
     */
    public Observable<ImageResultEntity> recognizeImage(String url, RequestBody file) {
        // Returns the Observable without subscribing or choosing schedulers, so the caller decides
        // where it runs.
        return apiService.recognizeImage(url, file);
    }

    /**
     * 上报埋点
     */
    public void reportBuriedPoint(BaseEntity data, ResultCallback callBack) {
        HeaderEntity head = new HeaderEntity();
        head.setFunction("analysis");
        head.setMethod("buriedPoint");
        signRequest(head);
        sendRequest(head, data, callBack);
    }

    /**
     * 获取广告
     */
    public void getAdvertisement(ResultCallback callBack) {
        // Sent unsigned and, through the two-argument overload, with an empty BaseEntity as its
        // data.
        HeaderEntity head = new HeaderEntity();
        head.setFunction("activeties");
        head.setMethod("advertisement");
        sendRequest(head, callBack);
    }

    /**
     * 请求数据
     */
    private void sendRequest(HeaderEntity head, BaseEntity data, ResultCallback callback) {
        // The envelope is serialized by the Gson converter, so the field names of head and data
        // become the JSON keys.
        RequestEntity requestEntity = new RequestEntity();
        requestEntity.setHead(head);
        requestEntity.setData(data);
        ResponseHandler.enqueue(apiService.postRequest(requestEntity), callback);
    }

    private void sendRequest(HeaderEntity head, ResultCallback callback) {
        // Lets callers with no payload still send a data object rather than null.
        sendRequest(head, new BaseEntity(), callback);
    }

    /**
     * 生成签名
     */
    private void signRequest(HeaderEntity head) {
        //时间戳
        String timeStamp = Long.toString(System.currentTimeMillis());
        //用户信息
        UserInfoEntity userInfo = SpStore.getUserInfo();
        // The user code, token and token index come from the stored user info and are read on
        // every signed call.
        String userCode = userInfo.getUserCode();
        String token = userInfo.getToken();
        String tokenIdx = userInfo.getTokenIdx();

        //签名
        String originStr = head.getFunction() + head.getMethod() + userCode + timeStamp + token;
        // The logged string is the sign input without the token at its end.
        LogUtils.info("ApiClient", "签名:" + head.getFunction() + head.getMethod() + userCode + timeStamp);

        // With function "user", method "signToLogin", user code "U1", timestamp "T" and token "K",
        // the input is "usersignToLoginU1TK" and the sign is its lowercase SHA-256 hex.
        String sign = EncryptUtils.encryptSHA256ToString(originStr).toLowerCase();
        //设置请求头
        head.setUserCode(userCode);
        head.setTimestamp(timeStamp);
        head.setSign(sign);
        // The token itself is not put in the header; only its index and the sign are sent.
        head.setTokenIdx(tokenIdx);
    }
}
