package com.lzy.okgo.model;

// Stand-in for com.lzy.okgo.model.Progress (okgo is not served); not the real library.
// The state of one download: what the task writes and its listeners read.

import java.io.Serializable;

public class Progress implements Serializable {

    public static final int NONE = 0;       //无状态
    public static final int WAITING = 1;    //等待
    public static final int LOADING = 2;    //下载中
    public static final int PAUSE = 3;      //暂停
    public static final int ERROR = 4;      //错误
    public static final int FINISH = 5;     //完成

    public String tag;
    public String url;
    public String folder;
    public String filePath;
    public String fileName;
    public float fraction;
    public long totalSize = -1;
    public long currentSize;
    public long speed;
    public volatile int status = NONE;
    public Serializable extra1;
    public Throwable exception;

    @Override
    public String toString() {
        return "Progress{tag=" + tag + ", status=" + status + ", fraction=" + fraction
                + ", currentSize=" + currentSize + ", totalSize=" + totalSize
                + ", filePath=" + filePath + "}";
    }
}
