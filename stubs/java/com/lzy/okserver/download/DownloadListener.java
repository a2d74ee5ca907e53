package com.lzy.okserver.download;

// Stand-in for com.lzy.okserver.download.DownloadListener (okserver is not served); not the real
// library. A task calls these on the main thread; the tag names the listener within the task.

import com.lzy.okgo.model.Progress;

import java.io.File;

public abstract class DownloadListener {

    public final Object tag;

    public DownloadListener(Object tag) {
        this.tag = tag;
    }

    public abstract void onStart(Progress progress);

    public abstract void onProgress(Progress progress);

    public abstract void onError(Progress progress);

    public abstract void onFinish(File file, Progress progress);

    public abstract void onRemove(Progress progress);
}
