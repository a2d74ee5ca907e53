package com.lzy.okserver;

// Stand-in for com.lzy.okserver.OkDownload (okserver is not served); not the real library.
// Keeps the download tasks by tag (in memory), the folder new tasks save into, and their pool.

import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.download.DownloadTask;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OkDownload {

    private static final OkDownload INSTANCE = new OkDownload();

    private final Map<String, DownloadTask> taskMap = new LinkedHashMap<>();
    // 只有核心线程在跑，队列无界，setCorePoolSize 即同时下载的数量
    private final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(3, Integer.MAX_VALUE,
            60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private String folder;

    private OkDownload() {
    }

    public static OkDownload getInstance() {
        return INSTANCE;
    }

    /**
     * 同一个 tag 只有一个任务：已有则返回它（连同它的进度），否则新建
     */
    public static DownloadTask request(String tag, GetRequest<java.io.File> request) {
        Map<String, DownloadTask> taskMap = INSTANCE.taskMap;
        synchronized (taskMap) {
            DownloadTask task = taskMap.get(tag);
            if (task == null) {
                task = new DownloadTask(tag, request);
                taskMap.put(tag, task);
            }
            return task;
        }
    }

    public Map<String, DownloadTask> getTaskMap() {
        return taskMap;
    }

    public ThreadPoolExecutor getThreadPool() {
        return threadPool;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }
}
