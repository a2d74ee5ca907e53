package com.lzy.okserver.download;

// Stand-in for com.lzy.okserver.download.DownloadTask (okserver is not served); not the real
// library. Downloads one address with OkHttp into the folder set on OkDownload, keeps its Progress,
// pauses, resumes (Range from the bytes already written) and restarts, and calls the registered
// listeners on the main thread.

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadTask implements Runnable {

    // 进度回调的最小间隔
    private static final long REFRESH_TIME = 300;

    public Progress progress;

    private final GetRequest<File> request;
    private final Map<Object, DownloadListener> listeners = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Call rawCall;
    private final Object runLock = new Object();

    public DownloadTask(String tag, GetRequest<File> request) {
        this.request = request;
        progress = new Progress();
        progress.tag = tag;
        progress.url = request.getUrl();
        progress.folder = OkDownload.getInstance().getFolder();
        progress.status = Progress.NONE;
    }

    public DownloadTask extra1(Serializable extra1) {
        progress.extra1 = extra1;
        return this;
    }

    /**
     * 任务及进度保存在 OkDownload 的任务表中（内存）
     */
    public DownloadTask save() {
        return this;
    }

    /**
     * 同一个 tag 的监听只保留最后注册的一个
     */
    public DownloadTask register(DownloadListener listener) {
        if (listener != null) {
            listeners.put(listener.tag, listener);
        }
        return this;
    }

    public void unRegister(String tag) {
        listeners.remove(tag);
    }

    /**
     * 开始或继续下载；已完成且文件还在时只回调完成，文件已不在则重新下载
     */
    public synchronized void start() {
        int status = progress.status;
        if (status == Progress.WAITING || status == Progress.LOADING) {
            return;
        }
        if (status == Progress.FINISH) {
            File file = progress.filePath == null ? null : new File(progress.filePath);
            if (file != null && file.exists()) {
                postOnFinish(file);
                return;
            }
            restart();
            return;
        }
        progress.status = Progress.WAITING;
        progress.exception = null;
        postOnStart();
        OkDownload.getInstance().getThreadPool().execute(this);
    }

    /**
     * 暂停：等待中的直接停，下载中的断开连接，已写的字节留作续传
     */
    public synchronized void pause() {
        int status = progress.status;
        if (status == Progress.WAITING) {
            OkDownload.getInstance().getThreadPool().remove(this);
            progress.status = Progress.PAUSE;
            postOnProgress();
        } else if (status == Progress.LOADING) {
            progress.status = Progress.PAUSE;
            Call call = rawCall;
            if (call != null) {
                call.cancel();
            }
        }
    }

    /**
     * 删掉已下的文件，从头再下
     */
    public void restart() {
        pause();
        synchronized (this) {
            if (progress.filePath != null) {
                new File(progress.filePath).delete();
            }
            progress.status = Progress.NONE;
            progress.currentSize = 0;
            progress.totalSize = -1;
            progress.fraction = 0;
            progress.speed = 0;
            progress.exception = null;
        }
        start();
    }

    @Override
    public void run() {
        // 暂停后马上继续时，等上一次运行退出再开始，免得两个线程写同一个文件
        synchronized (runLock) {
            download();
        }
    }

    private void download() {
        synchronized (this) {
            if (progress.status != Progress.WAITING) {
                return;
            }
            progress.status = Progress.LOADING;
        }
        File file = null;
        Call call = null;
        try {
            long startSize = progress.currentSize;
            if (progress.filePath == null || !new File(progress.filePath).exists()) {
                startSize = 0;
            }
            call = request.getRawCall(startSize);
            rawCall = call;
            if (progress.status == Progress.PAUSE) {
                call.cancel();
            }
            Response response = call.execute();
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                response.close();
                throw new IOException("下载失败，服务器返回 " + response.code());
            }
            if (startSize > 0 && response.code() != 206) {
                // 服务器不支持续传，从头写
                startSize = 0;
            }
            if (progress.fileName == null) {
                progress.fileName = fileNameOf(response);
            }
            File folder = new File(progress.folder);
            if (!folder.exists() && !folder.mkdirs()) {
                response.close();
                throw new IOException("无法创建下载目录 " + folder);
            }
            file = new File(folder, progress.fileName);
            progress.filePath = file.getAbsolutePath();
            long length = body.contentLength();
            progress.totalSize = length < 0 ? -1 : startSize + length;
            progress.currentSize = startSize;

            InputStream in = body.byteStream();
            FileOutputStream out = new FileOutputStream(file, startSize > 0);
            try {
                byte[] buffer = new byte[8192];
                long lastRefresh = 0;
                long lastSize = startSize;
                int len;
                while (progress.status == Progress.LOADING && (len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    progress.currentSize += len;
                    if (progress.totalSize > 0) {
                        progress.fraction = progress.currentSize * 1.0f / progress.totalSize;
                    }
                    long now = System.nanoTime() / 1000000;
                    if (now - lastRefresh >= REFRESH_TIME) {
                        long diff = now - lastRefresh;
                        progress.speed = lastRefresh == 0 ? 0 : (progress.currentSize - lastSize) * 1000 / diff;
                        lastRefresh = now;
                        lastSize = progress.currentSize;
                        postOnProgress();
                    }
                }
            } finally {
                out.close();
                response.close();
            }
        } catch (IOException e) {
            // 被暂停断开的连接不算出错，即使此后已重新开始
            if (progress.status != Progress.PAUSE && (call == null || !call.isCanceled())) {
                progress.status = Progress.ERROR;
                progress.exception = e;
                postOnError();
            } else {
                postOnProgress();
            }
            return;
        }
        synchronized (this) {
            if (progress.status != Progress.LOADING) {
                // 读循环因暂停而停止
                postOnProgress();
                return;
            }
            if (progress.totalSize <= 0) {
                progress.totalSize = progress.currentSize;
            }
            progress.fraction = 1.0f;
            progress.status = Progress.FINISH;
        }
        postOnFinish(file);
    }

    /**
     * 文件名取自 Content-Disposition，否则取地址的最后一段
     */
    private String fileNameOf(Response response) {
        String disposition = response.header("Content-Disposition");
        if (disposition != null) {
            int i = disposition.toLowerCase().indexOf("filename=");
            if (i >= 0) {
                String name = disposition.substring(i + 9).replace("\"", "").trim();
                if (!TextUtils.isEmpty(name)) {
                    return name;
                }
            }
        }
        String name = Uri.parse(progress.url).getLastPathSegment();
        return TextUtils.isEmpty(name) ? "nofilename" : name;
    }

    private List<DownloadListener> listenersSnapshot() {
        return new ArrayList<>(listeners.values());
    }

    private void postOnStart() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : listenersSnapshot()) {
                    listener.onStart(progress);
                    listener.onProgress(progress);
                }
            }
        });
    }

    private void postOnProgress() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : listenersSnapshot()) {
                    listener.onProgress(progress);
                }
            }
        });
    }

    private void postOnError() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : listenersSnapshot()) {
                    listener.onProgress(progress);
                    listener.onError(progress);
                }
            }
        });
    }

    private void postOnFinish(final File file) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : listenersSnapshot()) {
                    listener.onProgress(progress);
                    listener.onFinish(file, progress);
                }
            }
        });
    }
}
