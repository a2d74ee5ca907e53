/*
 * Payload with video watch progress, duration, a type and the video id.
 */
package com.miririx.baodai.entity;

public class VideoTimeEntity extends BaseEntity {
    /**
     * Boxed Longs may be null, and Gson leaves null fields out of the JSON by default.
     */
    private Long watchLength;    // 观看进度
    private Long watchTime;      //观看时长
    private int type;             //类型
    private String id;       //视频ID

    public int getType() {
        return type;
    }

    public Long getWatchLength() {
        return watchLength;
    }

    public Long getWatchTime() {
        return watchTime;
    }

    /**
     * The getter and setter are named vId, but the JSON key follows the field name "id".
     */
    public String getvId() {
        return id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWatchLength(Long watchLength) {
        this.watchLength = watchLength;
    }

    public void setWatchTime(Long watchTime) {
        this.watchTime = watchTime;
    }

    public void setvId(String id) {
        this.id = id;
    }
}
