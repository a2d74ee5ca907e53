package com.miririx.commonlib.callback;

/**
 * 接口请求结果回调
 */
public interface ResultCallback {

    /**
     * 请求成功（result.code 为 "1"）
     *
     * @param data 返回的 data 内容（文本）
     */
    void onSuccess(String data);

    /**
     * 请求失败
     *
     * @param code    错误码，网络或解析异常时为 "exception"
     * @param message 错误信息
     */
    void onFailure(String code, String message);
}
