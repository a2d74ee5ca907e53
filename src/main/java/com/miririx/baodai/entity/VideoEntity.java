/*
 * One training video, parsed by Gson in VideoListActivity. url and vimg are relative, and the
 * adapter gets rootPath to prefix them.
 */
package com.miririx.baodai.entity;

/**
 * 培训视频
 */

public class VideoEntity extends BaseEntity {
    private String vId;  //视频ID
    private String title;  //标题
    private String url;  //视频地址（相对）
    private String vimg;  //封面图地址（相对）

    /**
     * Gson reads the field vId, not this getter, so renaming the getter leaves parsing unchanged,
     * but renaming the field does not.
     */
    public String getvId() {
        return vId;
    }

    public void setvId(String vId) {
        this.vId = vId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVimg() {
        return vimg;
    }

    public void setVimg(String vimg) {
        this.vimg = vimg;
    }
}
