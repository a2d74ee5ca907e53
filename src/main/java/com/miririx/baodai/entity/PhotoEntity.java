/*
 * Payload carrying a single photo string for request data.
 */
package com.miririx.baodai.entity;

/**
 * 用户照片数据
 *
 */

public class PhotoEntity extends BaseEntity{
    private String xp; //照片数据

    public String getXp() {
        return xp;
    }

    public void setXp(String xp) {
        this.xp = xp;
    }
}
