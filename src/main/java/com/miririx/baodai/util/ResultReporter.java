/*
 * Sends one analytics event per identity step. Each event carries is_success and, for failures
 * only, a fail_reason. All three public methods funnel into track, which builds the properties and
 * hands them to the shared SensorsData instance.
 */
package com.miririx.baodai.util;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证各环节结果上报（神策埋点）
 */
public class ResultReporter {
    /**
     * These strings are the event keys exactly as recorded by the analytics service.
     */
    public static final String EVENT_LIVENESS = "LivenessDetection";
    public static final String EVENT_DOUBLE_RECORD = "DoubleRecordUpload";
    public static final String EVENT_CERTIFICATION = "RealNameCertification";

    /** 活体检测结果 */
    public static void reportLiveness(boolean success) {
        track(EVENT_LIVENESS, success, null);
    }

    /**
     * 双录视频上传结果
     *
     * @param resultCode 上传失败时的结果码
     */
    public static void reportDoubleRecord(String resultCode, boolean success) {
        track(EVENT_DOUBLE_RECORD, success, resultCode);
    }

    /**
     * 实名认证结果
     *
     * @param failReason 失败（转线下）的原因
     */
    public static void reportCertification(String failReason, boolean success) {
        track(EVENT_CERTIFICATION, success, failReason);
    }

    private static void track(String event, boolean success, String failReason) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("is_success", success);
            // The reason is dropped on success and when it is null or empty, so
            // reportLiveness(false) sends only is_success=false.
            if (!success && failReason != null && !failReason.isEmpty()) {
                properties.put("fail_reason", failReason);
            }
            SensorsDataAPI.sharedInstance().track(event, properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
