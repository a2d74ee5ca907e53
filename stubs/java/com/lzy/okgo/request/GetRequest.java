package com.lzy.okgo.request;

// Stand-in for com.lzy.okgo.request.GetRequest (okgo is not served); not the real library.
// Holds the address of one GET; the download task turns it into an OkHttp call.

import com.lzy.okgo.OkGo;

import okhttp3.Call;
import okhttp3.Request;

public class GetRequest<T> {

    private final String url;

    public GetRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * 生成 OkHttp 请求，rangeStart > 0 时从该字节续传
     */
    public Call getRawCall(long rangeStart) {
        Request.Builder builder = new Request.Builder().url(url);
        if (rangeStart > 0) {
            builder.header("Range", "bytes=" + rangeStart + "-");
        }
        return OkGo.getInstance().getOkHttpClient().newCall(builder.build());
    }
}
